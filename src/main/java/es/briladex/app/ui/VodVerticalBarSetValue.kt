/*
 * Tap handler that writes one fixed value into a shared float reference, whatever offset was
 * touched.
 */
package es.briladex.app.ui

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal class VodVerticalBarSetValue(
    private val v: Ref.FloatRef,
    private val value: Float,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        v.element = value
    }
}
