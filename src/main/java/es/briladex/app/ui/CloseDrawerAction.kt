/*
 * Close callback that sets the shared drawerOpen state to false, and repeated calls leave it
 * false.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class CloseDrawerAction(private val drawerOpen: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        drawerOpen.value = false
    }
}
