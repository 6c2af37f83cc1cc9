/*
 * Click handler that first clears the shared exit-confirmation state, then logs out through the
 * view model.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

import es.briladex.app.AppViewModel

internal class HomeScreenLogoutClick(
    private val vm: AppViewModel,
    private val confirmExitState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmExitState.value = false
        vm.logout()
    }
}
