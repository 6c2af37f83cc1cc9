/*
 * Text-change callback that writes each new category query straight into the shared catQuery
 * state.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class CatQueryChanged(
    private val catQuery: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        catQuery.value = it
    }
}
