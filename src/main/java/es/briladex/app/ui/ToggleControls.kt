/*
 * Flips a shared Boolean state that shows or hides controls, then reports the event as handled.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableState

/** Alterna la visibilidad de los controles y marca el evento como atendido. */
internal class ToggleControls(private val controls: MutableState<Boolean>) : () -> Boolean {
    override fun invoke(): Boolean {
        controls.value = !controls.value
        return true
    }
}
