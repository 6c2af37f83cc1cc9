/*
 * Shows the current stream full screen under a control overlay that a tap on the video toggles and
 * that hides itself after five seconds of no activity, unless an audio or subtitle menu is open.
 * Every control handler calls touch(), which bumps touchKey and so restarts the hide timer.
 * Brightness and volume are read once from the Activity window and the music stream into local
 * state, then written back to the window attributes and AudioManager as the side bars are dragged
 * or their buttons pressed. Playback, zapping, favorites, aspect cycling and track selection go
 * through vm and vm.player.
 */
package es.briladex.app.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import es.briladex.app.AppViewModel
import kotlinx.coroutines.delay

/**
 * Indexed by player.resizeMode right after cycleResize, so the order must match the player's mode
 * numbers and the list must cover every mode it can report, or the lookup throws
 * IndexOutOfBoundsException.
 */
private val aspectNames = listOf("Ajustar", "Estirar", "Zoom", "Ancho fijo")

@Composable
fun PlayerScreen(vm: AppViewModel) {
    val player = vm.player
    val stream = vm.currentStream
    var controlsVisible by remember { mutableStateOf(true) }
    var showAudio by remember { mutableStateOf(false) }
    var showSubs by remember { mutableStateOf(false) }
    // Derived on each composition; as a key of the auto-hide effect, opening a menu cancels the
    // pending hide and closing it starts a new five-second wait.
    val menuOpen = showAudio || showSubs
    // Computed again for each stream (zapping changes it), false when there is no stream; in
    // between only the star button flips it, alongside vm.toggleFavorite.
    var fav by remember(stream) { mutableStateOf(stream != null && vm.prefs.favorites.contains(stream.streamId)) }

    val context = LocalContext.current
    val audioManager = remember {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    // Clamped to at least 1 so the volume fraction below and the fraction-to-index conversions
    // never work with a zero maximum.
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }

    // Its value means nothing; it is only a key of the auto-hide effect, so each increment cancels
    // the running delay and restarts the five seconds.
    var touchKey by remember { mutableIntStateOf(0) }
    fun touch() { touchKey++ }

    // Auto-ocultar el panel tras unos segundos sin actividad.
    LaunchedEffect(controlsVisible, touchKey, menuOpen) {
        // When a key changes, the running effect is cancelled and relaunched, so only five seconds
        // with no tap, touch() call or menu change hides the panel.
        if (controlsVisible && !menuOpen) {
            delay(5000)
            controlsVisible = false
        }
    }

    // Mensaje transitorio al cambiar la relación de aspecto.
    var aspectMsg by remember { mutableStateOf<String?>(null) }
    // Each new text relaunches this effect and restarts the 1.5 s wait; with four distinct names,
    // consecutive taps always change the key.
    LaunchedEffect(aspectMsg) {
        if (aspectMsg != null) {
            delay(1500)
            aspectMsg = null
        }
    }

    // Brillo y volumen por gesto.
    var brightness by remember {
        // Falls back to 0.5 when the context is not an Activity, or when screenBrightness is
        // negative, which on Android means the window follows the system brightness.
        val w = (context as? Activity)?.window
        val cur = w?.attributes?.screenBrightness ?: -1f
        mutableFloatStateOf(if (cur >= 0f) cur else 0.5f)
    }
    // Stored as a 0..1 fraction of the stream's range, e.g. index 6 with a maximum of 15 starts
    // the bar at 0.4.
    var volume by remember {
        mutableFloatStateOf(
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume
        )
    }

    // Children stack in declaration order: video, then the full-screen tap layer, then the
    // controls above it, so button taps reach the buttons and taps elsewhere toggle the panel.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Vídeo a pantalla completa (el modo de relación lo fija el player).
        VideoSurface(player, Modifier.fillMaxSize(), player.resizeMode)

        // Zona para alternar el panel. Sin indication (no es un botón).
        Box(
            Modifier.fillMaxSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { controlsVisible = !controlsVisible }
        )

        // Capa de controles.
        if (controlsVisible) {
            // Translucent scrim that only darkens the video behind the controls.
            Box(Modifier.fillMaxSize().background(Color(0x66000000)))

            // Back + Título (arriba izquierda)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 36.dp, vertical = 28.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Leaves the player through the view model's own navigation.
                CircleButton(Icons.AutoMirrored.Filled.ArrowBack) { vm.back() }
                Spacer(Modifier.width(28.dp))
                // Shows the text after the last '|', trimmed, e.g. "ES | La 1" gives "La 1"; a
                // title without '|' is shown whole, and no stream gives an empty string.
                Text(
                    stream?.title?.substringAfterLast('|')?.trim().orEmpty(),
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                )
            }

            // Brillo (izquierda)
            Column(Modifier.align(Alignment.CenterStart).padding(start = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // The bar keeps the raw 0..1 value, but the window gets at least 0.02, so dragging
                // to the bottom dims the screen without setting brightness to zero.
                VerticalBar(Icons.Outlined.LightMode, brightness, Modifier.padding(bottom = 12.dp)) {
                    brightness = it
                    (context as? Activity)?.window?.let { w ->
                        w.attributes = w.attributes.apply { screenBrightness = it.coerceIn(0.02f, 1f) }
                    }
                    touch()
                }
                // Resets both the bar and the window to the mid value in one step.
                CircleButton(Icons.Filled.BrightnessMedium,
                    Modifier.size(48.dp), Color(0x55FFFFFF)) {
                    brightness = 0.5f
                    (context as? Activity)?.window?.let { w ->
                        w.attributes = w.attributes.apply { screenBrightness = 0.5f }
                    }
                    touch()
                }
            }

            // Volumen (derecha)
            Column(Modifier.align(Alignment.CenterEnd).padding(end = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // The fraction becomes a stream index by truncation, e.g. 0.5 with a maximum of 15
                // gives 7; flags 0 shows no system volume panel.
                VerticalBar(Icons.AutoMirrored.Outlined.VolumeUp, volume, Modifier.padding(bottom = 12.dp)) {
                    volume = it
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (it * maxVolume).toInt(), 0)
                    touch()
                }
                // The icon names the action rather than the state: a mute icon while sound is on,
                // a speaker while muted.
                CircleButton(
                    if (volume > 0f) Icons.Filled.VolumeOff else Icons.AutoMirrored.Outlined.VolumeUp,
                    Modifier.size(48.dp), Color(0x55FFFFFF)
                ) {
                    // Toggles between silence and half volume; an earlier level is not remembered,
                    // so unmuting always goes to half of maxVolume.
                    if (volume > 0f) {
                        volume = 0f
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                    } else {
                        volume = 0.5f
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * 0.5f).toInt(), 0)
                    }
                    touch()
                }
            }

            // Reproducción central: anterior · play/pausa · siguiente.
            Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
                // Channel stepping is left to vm.zap with a direction of -1 or +1.
                BigIcon(Icons.Filled.SkipPrevious) { vm.zap(-1); touch() }
                Spacer(Modifier.width(200.dp))
                // The icon follows player.isPlaying as read during composition.
                BigIcon(if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow) {
                    player.togglePause(); touch()
                }
                Spacer(Modifier.width(200.dp))
                BigIcon(Icons.Filled.SkipNext) { vm.zap(1); touch() }
            }

            // Acciones (abajo derecha)
            Row(Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 20.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // With no current stream nothing is toggled and fav stays as is, but the hide
                // timer is still restarted.
                CircleButton(if (fav) Icons.Filled.Star else Icons.Filled.StarOutline,
                    Modifier.size(48.dp), LionColors.Control) {
                    stream?.let { vm.toggleFavorite(it); fav = !fav }
                    touch()
                }
                Spacer(Modifier.width(12.dp))
                // Relación de aspecto: tap directo que cicla (sin menú desplegable).
                Icon(Icons.Filled.AspectRatio, contentDescription = "Relación de aspecto",
                    modifier = Modifier.size(48.dp).clickable {
                        player.cycleResize()
                        // resizeMode is read after cycleResize so the message names the new mode;
                        // the message is drawn outside the overlay, so it stays visible even if
                        // the panel hides.
                        aspectMsg = aspectNames[player.resizeMode]
                        touch()
                    }.padding(12.dp), tint = Color.White)
                Spacer(Modifier.width(8.dp))
                TrackMenuButton(
                    icon = Icons.Filled.Audiotrack,
                    description = "Audio",
                    tracks = player.audioTracks,
                    disabled = player.audioDisabled,
                    emptyText = "Sin pistas de audio",
                    allowDisable = false,
                    open = showAudio,
                    onOpenChange = { showAudio = it; touch() },
                    onSelect = { player.selectTrack(C.TRACK_TYPE_AUDIO, it) }
                )
                Spacer(Modifier.width(8.dp))
                // Unlike the audio menu, this one is passed allowDisable = true, and its open state
                // feeds menuOpen just like showAudio.
                TrackMenuButton(
                    icon = Icons.Filled.ClosedCaption,
                    description = "Subtítulos",
                    tracks = player.textTracks,
                    disabled = player.textDisabled,
                    emptyText = "Este canal no tiene subtítulos",
                    allowDisable = true,
                    open = showSubs,
                    onOpenChange = { showSubs = it; touch() },
                    onSelect = { player.selectTrack(C.TRACK_TYPE_TEXT, it) }
                )
            }
        }

        // Mensaje transitorio de relación de aspecto.
        aspectMsg?.let {
            // Drawn above both layers and independent of controlsVisible, cleared by the 1.5 s
            // effect.
            Text(
                it,
                Modifier.align(Alignment.Center)
                    .background(Color(0xAA000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White, fontSize = 16.sp
            )
        }

        // Toast de estado del reproductor.
        player.toast?.let { PlayerToast(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)) }
    }
}

/**
 * The caller's modifier comes first, so a size it sets bounds the trailing 48 dp; the circle
 * background is drawn before clickable, and the icon is centred at 22 dp.
 */
@Composable
fun CircleButton(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    bg: Color = LionColors.Control,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .then(Modifier.size(48.dp))
            .background(bg, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = Color.White)
    }
}

/**
 * padding comes after clickable, so the whole 64 dp square takes taps while the icon is drawn 6 dp
 * inside it.
 */
@Composable
private fun BigIcon(icon: ImageVector, onClick: () -> Unit) {
    Icon(icon, null,
        modifier = Modifier.size(64.dp).clickable(onClick = onClick).padding(6.dp),
        tint = Color.White)
}

/** Barra vertical ajustable por arrastre (brillo / volumen). value = 0f..1f. */
@Composable
private fun VerticalBar(icon: ImageVector, value: Float, modifier: Modifier, onChange: (Float) -> Unit) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = Color.White)
        Spacer(Modifier.height(10.dp))
        // The value comes from the finger's absolute height in the 110 dp box, not from drag
        // distance: a point 27.5 dp from the top of 110 gives 1 - 0.25 = 0.75, and points above or
        // below clamp to 1 or 0. Only movement reports a value; onDragStart does not call
        // onChange. Consuming each change keeps the drag from reaching other pointer handlers.
        Box(
            Modifier
                .width(24.dp)
                .height(110.dp)
                .pointerInput(Unit) {
                    var v = value
                    detectVerticalDragGestures(
                        onDragStart = { v = value },
                        onVerticalDrag = { change, _ ->
                            change.consume()
                            val h = size.height.toFloat()
                            v = (1f - (change.position.y / h)).coerceIn(0f, 1f)
                            onChange(v)
                        }
                    )
                },
            contentAlignment = Alignment.BottomCenter
        ) {
            // Full-height track; the fill below is aligned BottomCenter by the parent, so it grows
            // upward from the bottom as value rises.
            Box(Modifier.width(6.dp).fillMaxHeight().background(Color(0x88FFFFFF), RoundedCornerShape(3.dp)))
            Box(
                Modifier
                    .width(6.dp)
                    .fillMaxHeight(value.coerceIn(0f, 1f))
                    .background(Brush.verticalGradient(listOf(Color.White, Color.White)),
                        RoundedCornerShape(3.dp))
            )
        }
    }
}
