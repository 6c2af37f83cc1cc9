/*
 * Menu callback that closes the menu by clearing menuOpen and then calls vm.toggleHideNames(), so
 * the menu is shut before the names setting changes.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState
import es.briladex.app.AppViewModel

internal class ToggleHideNamesAction(
    private val vm: AppViewModel,
    private val menuOpen: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        menuOpen.value = false
        vm.toggleHideNames()
    }
}
