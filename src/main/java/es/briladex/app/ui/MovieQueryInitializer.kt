/*
 * Each call returns a new MutableState with an empty string, never a shared holder.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state of the movie search query in the movie list screen, empty. */
private object MovieQueryInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
