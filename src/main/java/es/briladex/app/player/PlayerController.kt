/*
 * Wraps one ExoPlayer for live channels and exposes Compose state for the UI: toast, buffering,
 * play state, resize mode and track menus. play() records the current stream and starts it. Player
 * errors and STATE_ENDED both go to scheduleRetry, which restarts the same stream after 3 s on the
 * main-thread handler, up to five consecutive times. Track changes rebuild the video, audio and
 * text option lists, and selectTrack writes the user's choice back into the player's track
 * selection parameters.
 */
package es.briladex.app.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import es.briladex.app.data.LiveStream
import es.briladex.app.data.Repository
import es.briladex.app.data.USER_AGENT

class PlayerController(ctx: Context, private val repo: Repository) {

    val exo: ExoPlayer
    var toast by mutableStateOf<String?>(null)
    var buffering by mutableStateOf(false)
    var isPlaying by mutableStateOf(false)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The stream that retries target. Setting it to null makes scheduleRetry return at once.
     */
    private var current: LiveStream? = null
    private var retries = 0
    private var retryRunnable: Runnable? = null
    private val maxRetries = 5

    init {
        val dsf = DefaultMediaSourceFactory(
            OkHttpDataSource.Factory(repo.api.client).setUserAgent(USER_AGENT)
        )
        exo = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(dsf)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15000, 50000, 1500, 3000)
                    .build()
            )
            .build()
            .apply {
                playWhenReady = true
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        buffering = state == Player.STATE_BUFFERING
                        // Resetting on READY means the cap counts only consecutive failures: four
                        // errors, a recovery, then another error starts again at 1/5.
                        if (state == Player.STATE_READY) { retries = 0; toast = null }
                        // STATE_ENDED en directo → reconectar
                        if (state == Player.STATE_ENDED) scheduleRetry()
                    }
                    override fun onIsPlayingChanged(isPlaying: Boolean) { this@PlayerController.isPlaying = isPlaying }
                    override fun onPlayerError(error: PlaybackException) { scheduleRetry() }
                    override fun onTracksChanged(tracks: Tracks) { updateTracks(tracks) }
                })
            }
    }

    fun play(stream: LiveStream) {
        cancelRetry()
        // A new channel always starts with a fresh retry budget and no leftover message.
        retries = 0; toast = null
        current = stream
        start(stream)
    }

    private fun start(stream: LiveStream) {
        val url = repo.streamUrl(stream)
        val item = MediaItem.Builder()
            .setUri(url)
            .apply { if (url.endsWith(".m3u8")) setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build()
        exo.setMediaItem(item)
        exo.prepare()
        exo.play()
    }

    private fun scheduleRetry() {
        val stream = current ?: return
        cancelRetry()
        // After five scheduled retries (toasts 1/5 to 5/5), the sixth failure shows the final
        // message instead of retrying.
        if (retries >= maxRetries) {
            toast = "No se pudo reproducir el canal"
            handler.postDelayed({
                // Clears the message only if it is still the failure text, so a newer message
                // shown in the meantime is kept.
                if (toast == "No se pudo reproducir el canal") toast = null
            }, 4000)
            return
        }
        retries++
        toast = "Error de reproducción, vuelve a conectar en 3s ($retries/$maxRetries)"
        // Restarts only if current still equals the captured stream, so a runnable that outlives a
        // channel change does nothing.
        retryRunnable = Runnable { if (current == stream) start(stream) }
        handler.postDelayed(retryRunnable!!, 3000)
    }

    private fun cancelRetry() {
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = null
    }

    fun togglePause() {
        if (exo.isPlaying) exo.pause() else exo.play()
    }

    fun stop() {
        cancelRetry()
        // Clearing current here stops any later error or ENDED callback from scheduling a
        // reconnect.
        current = null
        toast = null
        exo.stop()
        exo.clearMediaItems()
    }

    fun release() {
        cancelRetry()
        exo.release()
    }

    var resizeMode by mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT)

    fun cycleResize() {
        // Wraps the mode value modulo 4. Starting from RESIZE_MODE_FIT it steps 0→1→2→3→0.
        resizeMode = (resizeMode + 1) % 4
    }

    // ── Pistas de vídeo/audio/subtítulos ──────────────────────────────────────
    var videoTracks by mutableStateOf<List<TrackOption>>(emptyList())
    var audioTracks by mutableStateOf<List<TrackOption>>(emptyList())
    var textTracks  by mutableStateOf<List<TrackOption>>(emptyList())

    /**
     * Changed only by selectTrack. updateTracks never resets them.
     */
    var videoDisabled by mutableStateOf(false)
    var audioDisabled by mutableStateOf(false)
    var textDisabled  by mutableStateOf(false)

    private fun updateTracks(tracks: Tracks) {
        videoTracks = collectTracks(tracks, C.TRACK_TYPE_VIDEO)
        audioTracks = collectTracks(tracks, C.TRACK_TYPE_AUDIO)
        textTracks  = collectTracks(tracks, C.TRACK_TYPE_TEXT)
    }

    private fun collectTracks(tracks: Tracks, type: Int): List<TrackOption> {
        val result = mutableListOf<TrackOption>()
        // The counter runs across every group of the requested type, so video labels are numbered
        // 0, 1, 2… even when the tracks sit in separate groups.
        var counter = 0
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == type) {
                for (i in 0 until group.length) {
                    val fmt = group.getTrackFormat(i)
                    // Keeps the part after the slash, so "video/avc" becomes "avc". A codecs
                    // string with no slash stays whole.
                    val mime = (fmt.sampleMimeType ?: fmt.codecs ?: "N/A")
                        .substringAfter('/')
                    val label = if (type == C.TRACK_TYPE_VIDEO) {
                        // Integer division: 2,500,000 bps becomes "2500 kb/s".
                        val br = if (fmt.bitrate > 0) "${fmt.bitrate / 1000} kb/s" else "N/A"
                        "$counter, VIDEO, $mime, $br, ${fmt.width} x ${fmt.height}"
                    } else {
                        trackLanguageName(fmt.language, fmt.label)
                    }
                    // groupIndex is the position among all groups of every type, which is what
                    // selectTrack looks up in currentTracks.groups.
                    result.add(TrackOption(groupIndex, i, label, group.isTrackSelected(i)))
                    counter++
                }
            }
        }
        return result
    }

    fun selectTrack(type: Int, option: TrackOption?) {
        val builder = exo.trackSelectionParameters.buildUpon()
        if (option == null) {
            builder.setTrackTypeDisabled(type, true)
        } else {
            // If the tracks changed and the index is gone, the method returns without touching the
            // parameters or the disabled flags.
            val group = exo.currentTracks.groups.getOrNull(option.groupIndex) ?: return
            builder.setTrackTypeDisabled(type, false)
            // Replaces any existing override for this track type, so only one chosen track per
            // type is kept.
            builder.setOverrideForType(
                TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex)
            )
        }
        exo.trackSelectionParameters = builder.build()
        when (type) {
            C.TRACK_TYPE_VIDEO -> videoDisabled = option == null
            C.TRACK_TYPE_AUDIO -> audioDisabled = option == null
            C.TRACK_TYPE_TEXT  -> textDisabled  = option == null
        }
    }
}
