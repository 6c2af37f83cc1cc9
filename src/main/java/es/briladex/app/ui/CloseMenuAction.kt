/*
 * Callback that sets menuOpen to false, undoing OpenMenuAction, and repeated calls leave it false.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val menuOpen: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        menuOpen.value = false
    }
}
