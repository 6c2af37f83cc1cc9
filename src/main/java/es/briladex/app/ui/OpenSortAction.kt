/*
 * Callback that closes the menu by clearing menuOpen and then sets sortOpen to true, so only the
 * sort state is open after it runs.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class OpenSortAction(
    private val menuOpen: MutableState<Boolean>,
    private val sortOpen: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        menuOpen.value = false
        sortOpen.value = true
    }
}
