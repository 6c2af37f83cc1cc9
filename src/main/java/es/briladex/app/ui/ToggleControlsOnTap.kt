/*
 * Tap handler that flips the controls-visible state; the tap position is not used.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ToggleControlsOnTap(private val controls: MutableState<Boolean>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        controls.value = !controls.value
    }
}
