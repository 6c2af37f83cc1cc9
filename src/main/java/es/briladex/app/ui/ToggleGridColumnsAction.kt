/*
 * Callback that forwards each call to vm.toggleGridColumns() and holds only the view-model
 * reference.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel

internal class ToggleGridColumnsAction(
    private val vm: AppViewModel
) : () -> Unit {
    override operator fun invoke() {
        vm.toggleGridColumns()
    }
}
