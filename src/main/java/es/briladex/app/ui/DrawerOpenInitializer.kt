/*
 * Each call creates a new MutableState set to true, giving every caller its own drawer flag.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial open/closed state of the category drawer in the movie list screen. Defaults open. */
private object DrawerOpenInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
