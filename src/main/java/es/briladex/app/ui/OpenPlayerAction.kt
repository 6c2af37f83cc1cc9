/*
 * Callable that opens the player screen and does nothing while no stream is current.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel
import es.briladex.app.Screen
import es.briladex.app.data.LiveStream

internal class OpenPlayerAction(
    private val current: LiveStream?,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        if (current != null) vm.navigate(Screen.Player)
    }
}
