/*
 * Tap handler that forwards each tap, with shared interaction, tap-count, ripple, position and
 * feedback states, to the player's jump call, choosing the direction by which half of the pointer
 * area was touched.
 */
package es.briladex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal class JumpOnTap(
    private val scope: PointerInputScope,
    private val player: ExoPlayer,
    private val series: Boolean,
    private val interaction: MutableIntState,
    private val tapCount: MutableIntState,
    private val rippleAt: MutableState<Offset?>,
    private val position: MutableLongState,
    private val feedback: MutableState<String?>,
) : (Offset) -> Unit {
    /**
     * The comparison uses >=, so the exact midpoint counts as the right half: with width 1080, x
     * 540 gives true.
     */
    override fun invoke(tap: Offset) {
        // Salta hacia delante si el toque cae en la mitad derecha
        player.jump(
            series, interaction, tapCount, rippleAt, position, feedback,
            tap.x >= scope.size.width / 2f, tap,
        )
    }
}
