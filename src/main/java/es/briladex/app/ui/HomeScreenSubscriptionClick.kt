/*
 * Callable click handler that sends the view model to the subscription screen.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel
import es.briladex.app.Screen

internal class HomeScreenSubscriptionClick(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.navigate(Screen.Subscription)
    }
}
