/*
 * Click handler that only resets the shared exit-confirmation state to false, without logging out.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class HomeScreenDismissExitClick(
    private val confirmExitState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmExitState.value = false
    }
}
