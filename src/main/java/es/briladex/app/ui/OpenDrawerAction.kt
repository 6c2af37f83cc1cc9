/*
 * Open callback that sets the shared drawerOpen state to true, the counterpart of
 * CloseDrawerAction.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class OpenDrawerAction(private val drawerOpen: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        drawerOpen.value = true
    }
}
