/*
 * Open callback that sets the shared drawerOpen state to true, the counterpart of
 * CloseDrawerAction.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class OpenDrawerAction(private val drawerOpen: MutableState<Boolean>) : Lambda<Unit>(0), () -> Unit {
    override operator fun invoke() {
        drawerOpen.value = true
    }
}
