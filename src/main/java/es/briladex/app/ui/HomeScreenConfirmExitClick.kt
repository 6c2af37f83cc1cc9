/*
 * Click handler that sets the shared exit-confirmation state to true, so its Compose readers
 * recompose.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class HomeScreenConfirmExitClick(
    private val confirmExitState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmExitState.value = true
    }
}
