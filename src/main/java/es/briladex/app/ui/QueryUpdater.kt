/*
 * Callable that stores each received string as the query state's new value.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

internal class QueryUpdater(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
