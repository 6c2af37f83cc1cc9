/*
 * Wraps the view model's back navigation as a reusable no-argument callback.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel

/** Vuelve atrás. */
internal class BackAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.back()
    }
}
