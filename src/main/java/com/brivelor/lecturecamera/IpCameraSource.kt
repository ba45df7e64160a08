package com.brivelor.lecturecamera

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import com.brivelor.lecturecamera.WallBackendStore.CAMERA_RTSP_PORT
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records an IP camera over its RTSP stream:
 *  - the stream plays muted in ExoPlayer (RTP over TCP) and its frames go
 *    through a GL relay to the recorder and the live stream
 *  - audio for the track comes from one of three sources: the tablet's
 *    microphone, the camera itself, or nothing
 */
class IpCameraSource(
    private val context: Context,
    private val rtspUrl: String,
    private val sound: SoundSource = SoundSource.OFF,
    private val onError: (String) -> Unit,
) : CameraSource {
    override val label = "IP camera"
    override val supportsPreview = false   // live view goes through the GL relay instead

    private var player: ExoPlayer? = null
    private var relay: GlFrameRelay? = null
    private var currentRecorder: MediaRecorder? = null
    private var audio: AudioCapture? = null
    private var livePublisher: LivePublisher? = null
    // Stream lag estimate, sampled every second off the player's buffered
    // duration and smoothed
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var delayUs = 0L
    private val sampleDelay = object : Runnable {
        override fun run() {
            // The loop ends here once the player is gone, because it is only rescheduled below.
            val p = player ?: return
            // The buffered duration is in milliseconds, and ×1000 turns it into the microseconds
            // that delayUs holds.
            val sampled = p.totalBufferedDuration * 1000
            // Only a buffer that is actually filling is a lag measurement. The
            // buffered duration is 0 before the stream has produced anything
            // and while playback stalls; a 0 would drag the estimate down, so
            // the last good reading is held instead
            if (p.isPlaying && sampled > 0) {
                // The first reading is taken as is, and each later one moves the estimate an
                // eighth of the way. For example, an estimate of 800_000 µs and a reading of
                // 1_600_000 µs give (5_600_000 + 1_600_000) / 8 = 900_000.
                delayUs = if (delayUs == 0L) sampled else (delayUs * 7 + sampled) / 8
            }
            mainHandler.postDelayed(this, 1000)
        }
    }
    private val segmentStartUs = HashMap<String, Long>()
    @Volatile private var warnedNoSound = false

    /** Reachable = something is listening on the RTSP port ([rtspUrl]). */
    override suspend fun isAvailable(): Boolean = withContext(Dispatchers.IO) {
        try {
            val uri = Uri.parse(rtspUrl)
            val host = uri.host ?: return@withContext false
            // Uri.port is -1 when the URL has no port, so this falls back to the RTSP default
            // port, 554.
            val port = if (uri.port > 0) uri.port else CAMERA_RTSP_PORT
            // Only a TCP connect is tried, with a 3 s timeout. An unknown host, a refused
            // connection or a timeout all count as unavailable.
            Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
            true
        } catch (e: Exception) { false }
    }

    override fun start(lifecycleOwner: LifecycleOwner, previewView: PreviewView?) {
        // Every frame routes through the relay (recorder + stream); it matches
        // the player's aspect from onVideoSizeChanged
        val glRelay = GlFrameRelay(onError)
        // Play the video muted — sound comes from a separate capture. The
        // player does the RTSP decoding and feeds frames to the relay
        val exo = ExoPlayer.Builder(context).build()
        exo.volume = 0f
        exo.setVideoSurface(glRelay.inputSurface)
        // Stream errors are reported instead of thrown
        exo.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Feed the resolved aspect so the relay matches the incoming frames
                val w = (videoSize.width * videoSize.pixelWidthHeightRatio).toInt()
                glRelay.setSourceSize(w, videoSize.height)
            }
            override fun onPlayerError(error: PlaybackException) {
                onError("IP camera stream error: ${error.cause?.message ?: error.message}")
            }
        })
        val mediaSource = RtspMediaSource.Factory()
            .setForceUseRtpTcp(true)   // TCP interleave
            .createMediaSource(MediaItem.fromUri(Uri.parse(rtspUrl)))
        exo.setMediaSource(mediaSource)
        exo.prepare()
        exo.playWhenReady = true
        relay = glRelay
        player = exo
        // Sample the lag once a second instead of per frame
        mainHandler.postDelayed(sampleDelay, 1_000)

        // Audio for the segment track. A source that cannot run does not fail
        // the recording — the video is kept, the absence reported
        val cap: AudioCapture? = when (sound) {
            SoundSource.TABLET -> when {
                SoundSource.micPermitted(context) ->
                    TabletAudioCapture(onError)
                else -> {
                    onError("No microphone permission — recording without sound")
                    null
                }
            }
            SoundSource.CAMERA -> CameraAudioCapture(
                Uri.parse(rtspUrl).host.orEmpty(),
                WallBackendStore.getCameraUser(context),
                WallBackendStore.getCameraPassword(context),
                onError,
            )
            SoundSource.OFF -> null
        }
        // If the source is OFF, or there is no mic permission, nothing is captured and
        // finishSegment skips the merge.
        cap?.start()
        audio = cap

        // Stream leg — started once. A broken network costs the stream,
        // never the recording
        livePublisher = try {
            // start() runs inside the try, so a failure there is also only reported.
            LivePublisher(context, glRelay).also { it.start() }
        } catch (t: Throwable) {
            onError("Live view unavailable: ${t.message}")
            null
        }
    }

    /**
     * One MediaRecorder recording from its own input surface at the fixed
     * record size
     */
    private fun newRecorder(outputFile: File): MediaRecorder = (
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        ).apply {
        try {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(RECORD_WIDTH, RECORD_HEIGHT)
            setVideoFrameRate(RECORD_FPS)
            setVideoEncodingBitRate(RECORD_BITRATE)
            // Audio comes from a dedicated [AudioCapture], merged in after the
            // segment stops ([SegmentAudioMerger])
            setOutputFile(outputFile.absolutePath)
            prepare()
            start()
        } catch (e: Exception) {
            // A half-built recorder owns codecs — release before letting go
            release()
            throw e
        }
    }

    override fun startSegment(outputFile: File) {
        // newRecorder throws if setup fails, so no surface is handed to the relay and
        // currentRecorder keeps its previous value.
        val rec = newRecorder(outputFile)
        // The surface goes to the relay after the recorder started — from here
        // on every frame the relay composes is recorded
        relay?.setEncoderSurface(rec.surface, RECORD_WIDTH, RECORD_HEIGHT)
        currentRecorder = rec
        // The start time is taken after the recorder is already running and owns the relay's
        // output.
        synchronized(segmentStartUs) { segmentStartUs[outputFile.name] = elapsedUs() }
    }

    override suspend fun finishSegment(file: File) = withContext(Dispatchers.IO) {
        // Removing the entry means a second finish for the same file name, or a finish for a
        // segment that never started, returns without merging.
        val start = synchronized(segmentStartUs) { segmentStartUs.remove(file.name) }
            ?: return@withContext
        val cap = audio ?: return@withContext
        // This passes the smoothed lag as it stands when the segment finishes, not the value it
        // had when the segment started.
        val added = SegmentAudioMerger.merge(file, cap, start, delayUs)
        // warnedNoSound is never reset, so this warning fires at most once per source instance.
        if (added == 0 && !warnedNoSound) {
            warnedNoSound = true
            // Said once only
            onError("${cap.label}: no sound reached this recording yet (video is kept)")
        }
    }

    override suspend fun stopSegment() = withContext(Dispatchers.IO) {
        // The relay must stop feeding the recorder's surface before the surface
        // (and the recorder) die
        try { relay?.setEncoderSurface(null) } catch (_: Throwable) {}
        try { currentRecorder?.stop() } catch (_: Throwable) {}
        try { currentRecorder?.release() } catch (_: Throwable) {}
        currentRecorder = null
    }

    /** Full teardown — stream, segment, player */
    override fun release() {
        // Sampling stops first, so the callback does not read a player that is being released.
        mainHandler.removeCallbacks(sampleDelay)
        try { audio?.stop() } catch (_: Throwable) {}
        try { livePublisher?.release() } catch (_: Throwable) {}
        livePublisher = null
        // This follows the same order as stopSegment, with the relay detached before the recorder
        // stops.
        try { relay?.setEncoderSurface(null) } catch (_: Throwable) {}
        try { currentRecorder?.stop() } catch (_: Throwable) {}
        try { currentRecorder?.release() } catch (_: Throwable) {}
        currentRecorder = null
        // The player is released before the relay so that it stops drawing into the relay's input
        // surface before that surface goes away.
        player?.release()
        player = null
        try { relay?.release() } catch (_: Throwable) {}
        relay = null
    }

    private companion object {
        const val RECORD_WIDTH = 2560
        const val RECORD_HEIGHT = 1440
        const val RECORD_FPS = 20
        const val RECORD_BITRATE = 6_000_000
    }
}
