/*
 * Wraps the view model's back() as a no-argument function object.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel

private class BackAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.back()
}
