/*
 * Callback that sets menuOpen to false, undoing OpenMenuAction, and repeated calls leave it false.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class CloseMenuAction(
    private val menuOpen: MutableState<Boolean>
) : Lambda<Unit>(0), () -> Unit {
    override operator fun invoke() {
        menuOpen.value = false
    }
}
