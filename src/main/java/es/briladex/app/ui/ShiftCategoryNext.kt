/*
 * Callable that moves the view model's category selection forward by one.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel

internal class ShiftCategoryNext(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.shiftCategory(1)
    }
}
