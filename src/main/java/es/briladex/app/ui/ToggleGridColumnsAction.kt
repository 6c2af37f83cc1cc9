/*
 * Callback that forwards each call to vm.toggleGridColumns() and holds only the view-model
 * reference.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel
import kotlin.jvm.internal.Lambda

internal class ToggleGridColumnsAction(
    private val vm: AppViewModel
) : Lambda<Unit>(0), () -> Unit {
    override operator fun invoke() {
        vm.toggleGridColumns()
    }
}
