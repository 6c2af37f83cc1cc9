/*
 * Full-screen video-on-demand player screen that drives the player held in vm.vodPlayer and wraps
 * it in a tap-toggled overlay of controls. The video surface sits at the bottom of a Box stack. A
 * transparent gesture layer above it toggles the overlay on single tap and seeks ±10 s on double
 * tap; the controls, ripple, feedback text and toasts draw on top of that. Shared state is kept in
 * remembered Compose state: a 300 ms polling loop copies seekability, position and duration out of
 * the player, and an interaction counter restarts the 5-second auto-hide timer on every user
 * action. Brightness is applied through the Activity window attributes and volume through the
 * AudioManager music stream, each mirrored as a 0..1 fraction for the side bars.
 */
package es.briladex.app.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import es.briladex.app.AppViewModel
import kotlinx.coroutines.delay

/**
 * Indexed directly by p.resizeMode right after cycleResize, so its order must follow the player's
 * resize-mode numbering, with one entry for every mode the player can cycle to.
 */
private val vodAspectNames = listOf("Ajustar", "Estirar", "Zoom", "Ancho fijo")

@Composable
fun MoviePlayerScreen(vm: AppViewModel) {
    val p = vm.vodPlayer
    val vod = vm.currentVod
    val context = LocalContext.current
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // coerceAtLeast(1) keeps the divisor on the volume fraction nonzero: a stream reporting a
    // maximum of 0 yields 0/1 instead of a division by zero.
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }

    var controlsVisible by remember { mutableStateOf(true) }
    var audioMenu by remember { mutableStateOf(false) }
    var subsMenu by remember { mutableStateOf(false) }
    var episodesOpen by remember { mutableStateOf(false) }
    // While any menu is open, the auto-hide effect below does not count down. Closing the menu
    // changes this key and starts a fresh 5-second wait.
    val menuOpen = audioMenu || subsMenu || episodesOpen
    // Seeded once from the favorites set, and false when there is no current vod. For movies, the
    // favorite button flips this local copy rather than re-reading vm.vodFavorites.
    var isFavorite by remember { mutableStateOf(vod != null && vod.streamId in vm.vodFavorites) }
    // A counter rather than a flag: each increment is a new key for the auto-hide effect, which
    // cancels the pending delay and starts another full 5 seconds.
    val interactionState = remember { mutableIntStateOf(0) }
    var interaction by interactionState
    var aspectMsg by remember { mutableStateOf<String?>(null) }
    // Ajuste rápido de brillo y volumen por gestos laterales.
    var brightness by remember {
        // A negative screenBrightness means the window follows the system setting, so takeIf
        // rejects it and the bar starts at 0.5. The same fallback applies when the context is not
        // an Activity.
        mutableFloatStateOf(
            (context as? Activity)?.window?.attributes?.screenBrightness
                ?.takeIf { it >= 0f } ?: 0.5f,
        )
    }
    var volume by remember {
        // Stored as a fraction of the maximum, e.g. stream level 6 of 15 gives 0.4.
        mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume)
    }
    // Relaunched whenever visibility, the interaction count or the menu state changes, so only 5
    // seconds without any of them hides the controls. Once hidden, the effect does nothing until
    // something shows them again.
    LaunchedEffect(controlsVisible, interaction, menuOpen) {
        if (controlsVisible && !menuOpen) {
            delay(5000)
            controlsVisible = false
        }
    }

    LaunchedEffect(aspectMsg) {
        if (aspectMsg != null) {
            delay(1500)
            aspectMsg = null
        }
    }

    val exo = p.exo
    val series = vm.playingSeries
    // These are snapshots refreshed by the polling loop below rather than values read from the
    // player during composition.
    var seekable by remember { mutableStateOf(false) }
    val positionState = remember { mutableLongStateOf(0L) }
    var position by positionState
    var duration by remember { mutableLongStateOf(0L) }
    // Keyed by the current title, so switching episode or film drops any pending seek message.
    val feedbackState = remember(p.currentTitle) { mutableStateOf<String?>(null) }
    var feedback by feedbackState
    // Centre of the double-tap ripple. It stays null for button seeks, so those draw no circle.
    val rippleState = remember { mutableStateOf<Offset?>(null) }
    var rippleAt by rippleState
    val tapCountState = remember { mutableIntStateOf(0) }
    var tapCount by tapCountState
    val pulse = remember { Animatable(0f) }
    // Restarted on every title change and runs until the screen leaves composition. Duration may
    // be non-positive before the media is ready, which the timeline treats as unknown.
    LaunchedEffect(p.currentTitle) {
        while (true) {
            seekable = exo.isCurrentMediaItemSeekable
            position = exo.currentPosition.coerceAtLeast(0L)
            duration = exo.duration
            delay(300)
        }
    }
    // Skips the initial value 0, so nothing flashes on entry. A new jump cancels the running pass,
    // restarting the pulse from 0. The ripple is cleared after the 380 ms pulse and the feedback
    // text 1.4 s later.
    LaunchedEffect(tapCount) {
        if (tapCount <= 0) return@LaunchedEffect
        pulse.snapTo(0f)
        pulse.animateTo(1f, tween(380))
        rippleAt = null
        delay(1400)
        feedback = null
    }
    // The ±10 s buttons' side of the shared jump below; the double tap goes through JumpOnTap.
    fun jump(forward: Boolean) = exo.jump(series, interactionState, tapCountState, rippleState, positionState, feedbackState, forward, null)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // First child of the Box, so everything declared after it draws over the video.
        VideoSurface(
            player = exo,
            modifier = Modifier.fillMaxSize(),
            resizeMode = p.resizeMode,
            buffering = p.buffering,
        )

        // Interacción inmersiva sin botones.
        Box(
            Modifier
                .fillMaxSize()
                .semantics { onClick { controlsVisible = !controlsVisible; true } }
                .pointerInput(series, p.currentTitle) {
                    // Keyed on series and title so the JumpOnTap handler, which captures series and
                    // the title's feedback state, is rebuilt when they change. With a double-tap
                    // handler present, a single tap is reported only after the double-tap timeout. A double tap at or right of the
                    // middle seeks forward, e.g. x = 600 on a 1080-px-wide layer.
                    detectTapGestures(
                        onTap = { controlsVisible = !controlsVisible },
                        onDoubleTap = JumpOnTap(this, exo, series, interactionState, tapCountState, rippleState, positionState, feedbackState),
                    )
                },
        )

        if (controlsVisible) {
            // Dimming scrim drawn only while the controls are shown.
            Box(Modifier.fillMaxSize().background(Color(0x66000000)))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleButton(Icons.AutoMirrored.Filled.ArrowBack) { vm.back() }
                Spacer(Modifier.width(28.dp))
                // For series the player's title (the episode) is shown. For movies the vod title
                // is used, falling back to the player title when vod is null.
                val selectedTitle = if (series) p.currentTitle else vod?.title ?: p.currentTitle
                Text(
                    text = selectedTitle,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }

            Column(
                Modifier.align(Alignment.CenterStart).padding(start = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The window is never set below 0.02, so dragging to the bottom leaves the screen
                // faintly lit while the bar shows 0. Reassigning window.attributes is what makes
                // the new value take effect.
                VodVerticalBar(Icons.Outlined.LightMode, brightness, modifier = Modifier.padding(bottom = 12.dp)) { value ->
                    brightness = value
                    (context as? Activity)?.window?.let { window ->
                        val layout = window.attributes
                        layout.screenBrightness = value.coerceIn(0.02f, 1f)
                        window.attributes = layout
                    }
                    interaction += 1
                }
                // Resets both the bar and the window to mid brightness.
                CircleButton(Icons.Filled.BrightnessMedium, Modifier.size(48.dp), Color(0x55FFFFFF)) {
                    brightness = 0.5f
                    (context as? Activity)?.window?.let { window ->
                        val layout = window.attributes
                        layout.screenBrightness = 0.5f
                        window.attributes = layout
                    }
                    interaction += 1
                }
            }
            Column(
                Modifier.align(Alignment.CenterEnd).padding(end = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                VodVerticalBar(Icons.AutoMirrored.Outlined.VolumeUp, volume, modifier = Modifier.padding(bottom = 12.dp)) { value ->
                    volume = value
                    // The fraction is truncated to a stream level, e.g. 0.5 with a maximum of 15
                    // gives 7. Flag 0 requests no system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (value * maxVolume).toInt(), 0)
                    interaction += 1
                }
                // The icon shows the action a tap performs: a muted speaker while sound is on.
                CircleButton(
                    if (volume > 0f) Icons.Filled.VolumeOff else Icons.AutoMirrored.Outlined.VolumeUp,
                    Modifier.size(48.dp),
                    Color(0x55FFFFFF),
                ) {
                    // Unmuting restores half volume, not the level used before muting.
                    if (volume > 0f) {
                        volume = 0f
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                    } else {
                        volume = 0.5f
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * 0.5f).toInt(), 0)
                    }
                    interaction += 1
                }
            }

            Row(
                Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The seek buttons appear only when the last poll reported a seekable item. They
                // call jump without a position, so no ripple is drawn.
                if (seekable) MovieSeekButton("−10 s") { jump(false) }
                CircleButton(
                    if (p.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    Modifier.size(56.dp),
                    Color(0x88000000),
                ) { p.togglePause(); interaction += 1 }
                if (seekable) MovieSeekButton("+10 s") { jump(true) }
            }
            PlaybackTimeline(
                position = position,
                duration = duration,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
            )

            Row(
                Modifier.align(Alignment.BottomEnd).padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The series favorite state is read live from vm.series. For movies the local
                // mirror is used.
                val favorite = if (series) vm.series.current?.streamId in vm.series.favorites else isFavorite
                CircleButton(
                    if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    Modifier.size(48.dp),
                    LionColors.Control,
                ) {
                    // For movies, the local flag is flipped after toggling in the view model so
                    // the icon changes immediately. With no vod, nothing happens apart from
                    // counting the interaction.
                    if (series) vm.series.toggleFavorite()
                    else vod?.let { vm.toggleVodFavorite(it); isFavorite = !isFavorite }
                    interaction += 1
                }
                if (series) {
                    PlayerAction(Icons.Filled.PlaylistPlay, "Episodios") { episodesOpen = true; interaction += 1 }
                    // Shown only when a next episode exists. The label says next chapter when it
                    // stays in the current season and next season otherwise.
                    vm.series.nextEpisode?.let { nextEpisode ->
                        PlayerAction(
                            Icons.Filled.SkipNext,
                            if (nextEpisode.season == vm.series.season) "Siguiente capítulo" else "Siguiente temporada",
                        ) { vm.playEpisode(nextEpisode); interaction += 1 }
                    }
                }
                Spacer(Modifier.width(8.dp))
                Icon(
                    Icons.Filled.AspectRatio,
                    "Relación de aspecto",
                    Modifier.size(48.dp).clickable {
                        // The mode is cycled first so the label shown matches the new mode, not
                        // the old one.
                        p.cycleResize()
                        aspectMsg = vodAspectNames[p.resizeMode]
                        interaction += 1
                    }.padding(12.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.width(8.dp))
                // allowDisable is false here, so audio cannot be switched off, unlike subtitles
                // below.
                TrackMenuButton(
                    icon = Icons.Filled.Audiotrack,
                    description = "Audio",
                    tracks = p.audioTracks,
                    disabled = p.audioDisabled,
                    emptyText = "Sin audio compatible en este dispositivo",
                    allowDisable = false,
                    open = audioMenu,
                    onOpenChange = { audioMenu = it; interaction += 1 },
                    onSelect = { p.selectTrack(C.TRACK_TYPE_AUDIO, it) },
                )
                Spacer(Modifier.width(8.dp))
                TrackMenuButton(
                    icon = Icons.Filled.ClosedCaption,
                    description = "Subtítulos",
                    tracks = p.textTracks,
                    disabled = p.textDisabled,
                    emptyText = "Sin subtítulos compatibles",
                    allowDisable = true,
                    open = subsMenu,
                    onOpenChange = { subsMenu = it; interaction += 1 },
                    onSelect = { p.selectTrack(C.TRACK_TYPE_TEXT, it) },
                )
            }
        }

        // Drawn only while a double-tap centre is set. As the pulse goes from 0 to 1, the radius
        // grows from 14 dp to 72 dp and alpha fades from 0.28 to 0. Because pulse.value is read
        // inside the draw block, every animation frame redraws the circle.
        rippleAt?.let { center ->
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(
                    color = Color.White.copy(alpha = ((1f - pulse.value) * 0.28f)),
                    radius = 14.dp.toPx() + 58.dp.toPx() * pulse.value,
                    center = center,
                )
            }
        }
        // Seek feedback is drawn even while the controls are hidden, until the tap effect clears
        // it.
        feedback?.let {
            Text(
                it,
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.BottomStart)
                    .padding(start = 20.dp, bottom = 32.dp)
                    .background(Color(0xD9191B20), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        // Indicador de la relación de aspecto seleccionada (se desvanece solo).
        aspectMsg?.let {
            Text(
                it,
                color = Color.White,
                fontSize = 16.sp,
                modifier = Modifier.align(Alignment.Center)
                    .background(Color(0xAA000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        p.toast?.let { PlayerToast(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)) }
        // Only for series. Closing the sidebar counts as an interaction, so the hide timer
        // restarts after the menu state changes.
        if (series && episodesOpen) EpisodeSidebar(vm) { episodesOpen = false; interaction += 1 }
    }
}

/**
 * Shared by the double-tap handler and the ±10 s buttons. It counts as an interaction and
 * triggers the pulse, then either seeks or only explains why seeking is impossible.
 */
internal fun ExoPlayer.jump(
    series: Boolean,
    interaction: MutableIntState,
    tapCount: MutableIntState,
    rippleAt: MutableState<Offset?>,
    position: MutableLongState,
    feedback: MutableState<String?>,
    forward: Boolean,
    at: Offset?,
) {
    interaction.intValue += 1
    tapCount.intValue += 1
    rippleAt.value = at
    if (isCurrentMediaItemSeekable) {
        val delta = if (forward) 10_000L else -10_000L
        // Clamped to [0, duration]. When the duration is not positive, the upper bound becomes
        // Long.MAX_VALUE, so only the floor applies. For example, 4 s back gives 0, and 95 s
        // forward with a 100 s duration gives 100 s.
        val target = (currentPosition + delta).coerceIn(0L, duration.takeIf { it > 0L } ?: Long.MAX_VALUE)
        seekTo(target)
        // Updated at once so the timeline moves without waiting up to 300 ms for the next
        // poll.
        position.longValue = target
        feedback.value = if (forward) "+10 s" else "−10 s"
    } else {
        // For a non-seekable item no seek is issued, and the message names a chapter or a film
        // depending on whether a series is playing.
        val label = if (series) "Este capítulo" else "Esta película"
        feedback.value = "$label no se puede ${if (forward) "adelantar" else "retroceder"}"
    }
}

/**
 * Vertical 0..1 slider used for both brightness and volume. The fill height shows value, and drags
 * report new values through onChange.
 */
@Composable
private fun VodVerticalBar(
    icon: ImageVector,
    value: Float,
    modifier: Modifier,
    onChange: (Float) -> Unit,
) {
    // The gesture handler below outlives compositions, so it reads the latest value through this.
    val latest by rememberUpdatedState(value)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
        Spacer(Modifier.height(10.dp))
        // Mayor superficie táctil, mismo trazo visual.
        Box(
            Modifier
                .width(24.dp)
                .height(110.dp)
                .pointerInput(Unit) {
                    var current = latest
                    // An upward drag gives a negative delta, so subtracting it raises the value.
                    // Dividing by the bar height makes one full-height drag span the whole range,
                    // e.g. 33 px up on a 330-px bar adds 0.1.
                    detectVerticalDragGestures(
                        onDragStart = { current = latest },
                        onVerticalDrag = { change, dragged ->
                            change.consume()
                            current = (current - dragged / size.height).coerceIn(0f, 1f)
                            onChange(current)
                        },
                    )
                },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The grey track, with the white fill stacked on it. BottomCenter alignment makes the
            // fill grow upward from the bottom edge.
            Box(Modifier.width(6.dp).fillMaxHeight().background(Color(0x88FFFFFF), RoundedCornerShape(3.dp)))
            Box(
                Modifier
                    .width(6.dp)
                    .fillMaxHeight(fraction = value.coerceIn(0f, 1f))
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(Color.White, Color.White),
                        ),
                        shape = RoundedCornerShape(3.dp),
                    ),
            )
        }
    }
}

@Composable
private fun MovieSeekButton(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = Color.White,
        modifier = Modifier.background(Color(0x99000000), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
}

@Composable
private fun PlayerAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Icon(
        icon,
        label,
        Modifier.padding(start = 6.dp).size(40.dp).background(LionColors.Control, RoundedCornerShape(50)).clickable(onClick = onClick).padding(9.dp),
        tint = Color.White,
    )
}

/**
 * Negative input is clamped to zero. Hours appear only when non-zero: 3,725,000 ms gives 1:02:05,
 * while 65,000 ms gives 1:05.
 */
private fun timeLabel(ms: Long): String {
    val total = (ms.coerceAtLeast(0L) / 1_000L)
    val hours = total / 3_600
    val minutes = total % 3_600 / 60
    val seconds = total % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
    else "%d:%02d".format(minutes, seconds)
}

@Composable
private fun PlaybackTimeline(
    position: Long,
    duration: Long,
    modifier: Modifier,
) {
    // Panel along the bottom with elapsed time, a progress bar and remaining time. It only
    // displays values and offers no scrubbing.
    Row(
        modifier =
            modifier
                .background(Color(0xB3181A1E), RoundedCornerShape(16.dp))
                // Absorbe los toques para que no lleguen a la superficie de vídeo.
                .pointerInput(Unit) { detectTapGestures(onDoubleTap = {}, onTap = {}) }
                .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(timeLabel(position), color = Color.White, fontSize = 12.sp)
        Box(
            Modifier
                .weight(1f)
                .height(5.dp)
                .background(Color(0xFF57595E), RoundedCornerShape(3.dp)),
        ) {
            if (duration > 0L) {
                // Clamped so a position past the duration never overfills, e.g. 30 min of 120 min
                // fills 0.25 of the width.
                val progress = (position.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
                Box(
                    Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .background(Color.White, RoundedCornerShape(3.dp)),
                )
            }
        }
        // Remaining time with a leading minus. A placeholder is shown while the duration is
        // unknown. If the position runs past the duration, timeLabel's clamp shows 0:00.
        Text(
            if (duration > 0L) "−${timeLabel(duration - position)}" else "—:—",
            color = Color.White,
            fontSize = 12.sp,
        )
    }
}
