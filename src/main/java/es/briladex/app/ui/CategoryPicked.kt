/*
 * Selection callback that passes the chosen key to vm.selectCategory and then resets the shared
 * chQuery state to an empty string.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState
import es.briladex.app.AppViewModel

internal class CategoryPicked(
    private val vm: AppViewModel,
    private val chQuery: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(key: String) {
        vm.selectCategory(key)
        chQuery.value = ""
    }
}
