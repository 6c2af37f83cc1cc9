/*
 * Plays one on-demand stream at a time through an ExoPlayer that loads over the repository's
 * OkHttp client, and exposes Compose state for the UI: buffering, play state, audio and subtitle
 * lists, title, messages and resize mode. playUrl resets the track selection and the fallback
 * list, then startCurrent loads the current URL. The listener keeps that state in sync and handles
 * errors in one place: it either reverts a track change that broke the renderer, or moves to the
 * next fallback URL. selectTrack records the selection it replaces in previousSelection, which the
 * error handler reads.
 */
package es.briladex.app.player

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import es.briladex.app.data.Repository
import es.briladex.app.data.USER_AGENT
import java.util.Locale

/**
 * Reproductor de VOD con selección de pistas de audio/subtítulos, URLs alternativas si la
 * principal responde 404/410 antes de arrancar, y modo de ajuste de imagen.
 */
class VodPlayerController(ctx: Context, repo: Repository) {
    var toast by mutableStateOf<String?>(null)
    // Snapshot de la selección previa a un cambio de pista (para revertir si no aplica):
    // guardado en la llamada del usuario y restaurado en onPlayerError.
    private var previousSelection: TrackSelectionParameters? = null
    var buffering by mutableStateOf(false)
    // Estado de play/pause reportado por el propio reproductor (lo actualiza el listener).
    var isPlaying by mutableStateOf(false)
    var videoTracks by mutableStateOf<List<TrackOption>>(emptyList())
    var audioTracks by mutableStateOf<List<TrackOption>>(emptyList())
    var textTracks by mutableStateOf<List<TrackOption>>(emptyList())
    var audioDisabled by mutableStateOf(false)
    var textDisabled by mutableStateOf(false)
    var resizeMode by mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT)
    var currentTitle by mutableStateOf("")

    private var startedMovie = false
    private var currentUrl = ""

    private var fallbackUrls: List<String> = emptyList()

    /**
     * Media3's buffer settings here are: at least 15 s buffered, at most 50 s, 1.5 s needed to
     * start playing and 3 s to resume after a rebuffer.
     */
    val exo: ExoPlayer = ExoPlayer.Builder(ctx)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                OkHttpDataSource.Factory(repo.api.client)
                    .setUserAgent(USER_AGENT)
            )
        )
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 50_000, 1_500, 3_000)
                .build()
        )
        .build()
        .apply {
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    buffering = state == Player.STATE_BUFFERING
                    // The first READY marks the movie as started, so later 404/410 errors no
                    // longer switch to a fallback URL.
                    if (state == Player.STATE_READY) { startedMovie = true; toast = null }
                    if (state == Player.STATE_ENDED) { toast = "Reproducción finalizada" }
                }
                override fun onIsPlayingChanged(playing: Boolean) { this@VodPlayerController.isPlaying = playing }
                override fun onTracksChanged(tracks: Tracks) { updateTracks(tracks) }
                override fun onPlayerError(error: PlaybackException) {
                    // Un cambio de pista que ROMPE la reproducción: revertir a la selección previa y
                    // reanudar, en vez de dejar la pista fallida seleccionada.
                    val prev = previousSelection
                    // Walks the cause chain because the HTTP status error is usually wrapped
                    // inside the PlaybackException.
                    val httpErr = generateSequence<Throwable>(error) { it.cause }
                        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
                    when {
                        // Applies only when a track change has been recorded and the failure came
                        // from a renderer. The saved parameters are restored, the disabled flags
                        // are read back from them, and prepare() is needed to leave the error
                        // state.
                        prev != null && (error as? ExoPlaybackException)?.type == ExoPlaybackException.TYPE_RENDERER -> {
                            previousSelection = null
                            this@apply.trackSelectionParameters = prev
                            audioDisabled = prev.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)
                            textDisabled = prev.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
                            this@apply.prepare()
                        }
                        // Antes de arrancar, un 404/410 pasa a la siguiente URL alternativa si la hay.
                        startedMovie || httpErr?.responseCode !in listOf(404, 410) || !tryNextFallback() ->
                            toast = "No se pudo reproducir. Pulsa reproducir para reintentar."
                    }
                }
            })
        }

    fun playUrl(url: String, title: String, fallbacks: List<String> = emptyList()) {
        previousSelection = null
        startedMovie = false; audioDisabled = false; textDisabled = false
        // Drops overrides and re-enables audio and text left over from the previous item, so a new
        // title starts with the player's default tracks.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .clearOverrides().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
        currentUrl = url; fallbackUrls = fallbacks; startCurrent(title)
    }

    private fun startCurrent(title: String) {
        currentTitle = title; toast = null
        val builder = MediaItem.Builder().setUri(currentUrl)
        // Case-insensitive suffix check that forces HLS for these URLs. Other URLs keep the MIME
        // type the factory infers.
        if (currentUrl.endsWith(".m3u8", ignoreCase = true)) builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        exo.setMediaItem(builder.build()); exo.prepare(); exo.play()
    }

    private fun tryNextFallback(): Boolean {
        if (fallbackUrls.isEmpty()) return false
        // Consumes the head of the list, so each fallback is tried at most once, in the given
        // order.
        currentUrl = fallbackUrls.first(); fallbackUrls = fallbackUrls.drop(1)
        startCurrent(currentTitle); return true
    }

    fun togglePause() {
        when {
            // The order of checks matters: an ended item restarts from 0, and a failed one is
            // prepared again before the plain pause/play toggle applies.
            exo.playbackState == Player.STATE_ENDED -> { exo.seekTo(0); exo.play() }
            exo.playerError != null -> { exo.prepare(); exo.play() }
            exo.playWhenReady -> exo.pause()
            else -> exo.play()
        }
    }

    fun stop() { currentTitle = ""; toast = null; exo.stop(); exo.clearMediaItems() }

    /** Libera el ExoPlayer. */
    fun release() { exo.release() }

    /**
     * Cycles the integer mode 0→1→2→3→0, starting from RESIZE_MODE_FIT.
     */
    fun cycleResize() { resizeMode = (resizeMode + 1) % 4 }

    /**
     * Keeps only supported tracks of the requested type. groupIndex and trackIndex index back into
     * tracks.groups, which lets selectTrack find the group again.
     */
    private fun collectTracks(tracks: Tracks, type: Int): List<TrackOption> = buildList {
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != type) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                add(TrackOption(
                    groupIndex, trackIndex,
                    trackLanguageName(format.language, format.label), group.isTrackSelected(trackIndex),
                ))
            }
        }
    }

    /**
     * Runs on every onTracksChanged, so the lists and their selected flags always reflect the
     * player's current tracks.
     */
    private fun updateTracks(tracks: Tracks) {
        audioTracks = collectTracks(tracks, C.TRACK_TYPE_AUDIO)
        textTracks = collectTracks(tracks, C.TRACK_TYPE_TEXT)
    }

    fun selectTrack(type: Int, option: TrackOption?) {
        // Sin opción se desactiva el tipo; con opción, la pista debe seguir vigente en el player
        // (mismo grupo, mismo tipo, índice válido y soportado).
        val builder = exo.trackSelectionParameters.buildUpon()
        if (option == null) {
            builder.setTrackTypeDisabled(type, true)
        } else {
            // An option built from an older track list is silently ignored if its group is gone,
            // now has another type, or its index is out of range or unsupported.
            val group = exo.currentTracks.groups.getOrNull(option.groupIndex) ?: return
            if (group.type != type) return
            if (option.trackIndex !in 0 until group.length || !group.isTrackSupported(option.trackIndex)) return
            builder.setTrackTypeDisabled(type, false)
            builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex))
        }
        val params = builder.build()
        // If the new parameters equal the current ones, nothing is applied, so previousSelection
        // is not overwritten with a no-op change.
        if (params == exo.trackSelectionParameters) return
        // Saved before applying, so the renderer-error branch in the listener can restore it.
        previousSelection = exo.trackSelectionParameters
        exo.trackSelectionParameters = params
        when (type) {
            C.TRACK_TYPE_AUDIO -> audioDisabled = option == null
            C.TRACK_TYPE_TEXT -> textDisabled = option == null
        }
    }
}

/**
 * Region parts as returned by Locale.getCountry: uppercase letters or the numeric "419".
 */
private val LATIN_REGIONS = setOf("419", "MX", "AR", "HN", "CO", "CL", "PE", "VE", "EC", "GT", "SV", "NI", "CR", "PA", "DO", "CU", "UY", "PY", "BO", "PR")
private val SPANISH_CODES = setOf("es", "spa")
private val ENGLISH_CODES = setOf("en", "eng")

/**
 * Label keywords are checked before the tag, and the branch order decides the result. "es-MX"
 * gives latino, "es_ES" becomes "es-es" and gives España, plain "spa" gives Español, "" or "und"
 * gives unidentified. Any other tag falls through to Java's Spanish display name with a capital
 * first letter, e.g. "fr" gives "Francés".
 */
fun trackLanguageName(language: String?, label: String?): String {
    val tag = language.orEmpty().replace('_', '-').lowercase(Locale.ROOT)
    val text = label.orEmpty().lowercase(Locale.ROOT)
    val locale = Locale.forLanguageTag(tag)
    return when {
        "latino" in text || "latin americ" in text || "latam" in text -> "Español latino"
        locale.language in SPANISH_CODES && locale.country in LATIN_REGIONS -> "Español latino"
        tag == "es-es" || "castellano" in text || "españa" in text -> "Español de España"
        locale.language in SPANISH_CODES || "spanish" in text || "español" in text -> "Español"
        locale.language in ENGLISH_CODES || "english" in text || "inglés" in text -> "Inglés"
        tag.isBlank() || tag == "und" -> "Idioma sin identificar"
        else -> locale.getDisplayLanguage(Locale("es")).replaceFirstChar { it.uppercase() }
    }
}
