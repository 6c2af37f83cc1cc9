/*
 * Drag handler that moves a shared value within 0..1 by the drag distance relative to the area
 * height, then passes it to onChange.
 */
package es.briladex.app.ui

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

internal class VodVerticalBarDrag(
    private val v: Ref.FloatRef,
    private val scope: PointerInputScope,
    private val onChange: (Float) -> Unit,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dy: Float) {
        // Dragging up gives a negative dy, which raises the value: with height 400 and dy -100 it
        // adds 0.25, clamped to 0..1.
        v.element = (v.element - dy / scope.size.height).coerceIn(0f, 1f)
        onChange(v.element)
    }
}
