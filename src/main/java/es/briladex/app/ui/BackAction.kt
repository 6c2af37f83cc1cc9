/*
 * Back callback with no state of its own; it only forwards to vm.back(), wrapping the view
 * model's back navigation as a reusable no-argument function object.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel

/** Vuelve atrás. */
internal class BackAction(
    private val vm: AppViewModel
) : () -> Unit {
    override operator fun invoke() {
        vm.back()
    }
}
