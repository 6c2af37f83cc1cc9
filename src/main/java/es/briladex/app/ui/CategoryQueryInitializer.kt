/*
 * Each call returns a new MutableState holding an empty string, so callers never share one query
 * holder.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state of the category search query in the movie list screen, empty. */
private object CategoryQueryInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
