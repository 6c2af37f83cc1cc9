/*
 * Text-change callback that stores each new channel query string in the shared chQuery state.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class ChQueryChanged(
    private val chQuery: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        chQuery.value = it
    }
}
