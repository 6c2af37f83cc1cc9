/*
 * Close callback that sets the shared drawerOpen state to false, and repeated calls leave it
 * false.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class CloseDrawerAction(private val drawerOpen: MutableState<Boolean>) : Lambda<Unit>(0), () -> Unit {
    override operator fun invoke() {
        drawerOpen.value = false
    }
}
