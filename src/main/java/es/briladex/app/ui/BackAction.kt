/*
 * Back callback with no state of its own; it only forwards to vm.back().
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel
import kotlin.jvm.internal.Lambda

internal class BackAction(
    private val vm: AppViewModel
) : Lambda<Unit>(0), () -> Unit {
    override operator fun invoke() {
        vm.back()
    }
}
