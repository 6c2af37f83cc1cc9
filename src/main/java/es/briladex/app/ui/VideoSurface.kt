/*
 * Hosts a media3 PlayerView inside Compose on a black box, and overlays a small spinner while the
 * player is buffering. The PlayerController overload only forwards its exo player and buffering
 * flag to the ExoPlayer overload, which does all the work. The view is built once from a layout.
 * Later recompositions only rebind the player and apply the resize mode, and releasing the view
 * detaches the player.
 */
package es.briladex.app.ui

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import es.briladex.app.R
import es.briladex.app.player.PlayerController

/**
 * Superficie de video del reproductor; muestra un indicador de carga mientras hay búfer.
 */
@Composable
fun VideoSurface(
    player: PlayerController,
    modifier: Modifier = Modifier,
    resizeMode: Int = 0, // modo 0 = FIT; modo 1 = FILL; modo 2 = ZOOM; modo 3 = FIXED_WIDTH
) = VideoSurface(player.exo, modifier, resizeMode, buffering = player.buffering)

/** Overload directo sobre un ExoPlayer */
@Composable
fun VideoSurface(
    player: ExoPlayer,
    modifier: Modifier = Modifier,
    resizeMode: Int = 0,
    buffering: Boolean = false,
) {
    // TopStart applies only to children without their own alignment; the spinner sets Center
    // itself.
    Box(modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
        // factory runs once per view, and update runs on each recomposition. update reassigns the
        // player only when the instance changed and maps resizeMode: 1 gives FILL, 2 gives ZOOM, 3
        // gives FIXED_WIDTH, and any other value, such as 0 or 7, gives FIT.
        AndroidView(
            factory = { ctx ->
                // inflate desde res/layout/player_view.xml en lugar de crear el PlayerView en código
                (LayoutInflater.from(ctx).inflate(R.layout.player_view, null) as PlayerView).apply {
                // The built-in media3 controls are turned off, so any controls must be drawn in
                // Compose.
                useController = false
                // Negro mientras carga el primer frame
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                // On a player reset the last frame is dropped, so the black shutter shows instead.
                setKeepContentOnPlayerReset(false)
                this.player = player
            } },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.player = null },
            update = { v ->
                if (v.player !== player) v.player = player
                v.resizeMode = when(resizeMode){ 1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL; 2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM; 3 -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH; else -> AspectRatioFrameLayout.RESIZE_MODE_FIT }
            },
        )
        // Indicador de carga mientras hay búfer
        if (buffering) {
            // The spinner is drawn after the video view, so it sits on top. The 2dp padding inside
            // the 28dp size leaves a 24dp ring.
            CircularProgressIndicator(
                Modifier.align(Alignment.Center).size(28.dp).padding(2.dp),
                color = Color.White, strokeWidth = 2.dp
            )
        }
    }
}
