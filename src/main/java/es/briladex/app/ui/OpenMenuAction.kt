/*
 * Callback that sets the shared menuOpen state to true, while CloseMenuAction writes false to it.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(
    private val menuOpen: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        menuOpen.value = true
    }
}
