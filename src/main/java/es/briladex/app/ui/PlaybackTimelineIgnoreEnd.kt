/*
 * Offset callback that does nothing and returns Unit for any position.
 */
package es.briladex.app.ui

import androidx.compose.ui.geometry.Offset

internal object PlaybackTimelineIgnoreEnd : (Offset) -> Unit {
    override fun invoke(offset: Offset) = Unit
}
