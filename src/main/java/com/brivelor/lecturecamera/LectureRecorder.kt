package com.brivelor.lecturecamera

import android.content.Context
import android.util.Log
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Owns the recording session: camera source + segment roll + upload queue + server
 * link.
 */
class LectureRecorder(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val onStatus: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(ServerLink.interceptor)
        .build()

    private val pendingDir: File by lazy { SegmentUploader.pendingDir(context) }

    private var source: CameraSource? = null
    // Why the IP camera was not used, shown with the recording status.
    private var fallbackNote: String? = null
    @Volatile
    var isRunning: Boolean = false
        private set
    @Volatile
    var finishing: Boolean = false  // true while stop() is finalizing + enqueuing the last segment
        private set

    private var sessionId: String? = null
    private var sequence: Int = 0
    private var segmentSeconds: Int = 60
    private var currentFile: File? = null
    private var currentStartedAtMs: Long = 0
    private var rollJob: Job? = null
    // The start in progress: a second start() during its camera check returns at once.
    private var startJob: Job? = null
    @Volatile
    private var sessionConfirmed: Boolean = false

    companion object {
        private const val TAG = "LectureRecorder"

        /** True while a local recording session is active. */
        @Volatile
        var isActive = false
            private set

        private val ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    fun start(
        previewView: PreviewView?,
        useCctv: Boolean,
        onSourcePicked: (CameraSource) -> Unit,
    ) {
        if (isRunning || startJob?.isActive == true) return
        if (!WallBackendStore.isConfigured(context)) {
            onError("Not registered with the wall backend yet -- try again in a moment")
            return
        }

        startJob = scope.launch {
            onStatus("Checking camera...")
            fallbackNote = null
            val chosen = pickSource(useCctv)
            source = chosen
            onSourcePicked(chosen)
            // Said before the source starts, so what its start reports stays on screen.
            onStatus(
                "Recording lecture (${chosen.label})..." + fallbackNote?.let { " -- $it" }.orEmpty()
            )
            chosen.start(lifecycleOwner, if (chosen.supportsPreview) previewView else null)

            sessionId = UUID.randomUUID().toString()
            sequence = 0
            sessionConfirmed = false
            segmentSeconds = 60
            isRunning = true
            LectureRecorder.isActive = true
            beginSegments()
            SegmentUploader.start(context)
            ioScope.launch { confirmSession() }
        }
    }

    private suspend fun pickSource(useCctv: Boolean): CameraSource {
        if (useCctv) {
            val url = WallBackendStore.getRtspUrl(context)
            if (url.isNullOrBlank()) {
                fallbackNote = "CCTV selected but no camera IP is configured -- set one in Settings. Using webcam instead."
            } else {
                val camera = IpCameraSource(context, url, SoundSource.get(context)) { onError(it) }
                if (camera.isAvailable()) return camera
                fallbackNote = "CCTV camera at ${WallBackendStore.getCameraIp(context)} not reachable, using webcam instead"
            }
        }
        return LocalCameraSource(context, localSound()) { onError(it) }
    }

    private fun localSound(): Boolean =
        SoundSource.get(context) != SoundSource.OFF && SoundSource.micPermitted(context)

    /**
     * Stops the in-flight recording, if any, or the start still checking the camera.
     */
    fun stop() {
        startJob?.cancel()   // a stop during the camera check: nothing starts
        if (!isRunning) return
        isRunning = false
        LectureRecorder.isActive = false
        rollJob?.cancel()
        val fileToFinish = currentFile
        val seqToFinish = sequence
        val startedAt = currentStartedAtMs
        val currentSrc = this.source
        val sid = sessionId
        finishing = true
        scope.launch {
            try {
                currentSrc?.stopSegment()
            } catch (_: Throwable) { /* best effort */ }
            val durationMs = System.currentTimeMillis() - startedAt
            try {
                currentSrc?.release()
            } catch (_: Throwable) { /* best effort */ }
            // Clear the reference to the released source.
            if (this@LectureRecorder.source === currentSrc) this@LectureRecorder.source = null
            // Wait for the last segment to be enqueued before reporting the queue.
            fileToFinish?.let {
                finalizeAndEnqueue(it, seqToFinish, startedAt, durationMs, currentSrc, sid)?.join()
            }
            finishing = false
            val queued = SegmentUploader.pendingCount()
            onStatus(
                "Lecture ended" +
                    if (queued > 0) " -- $queued segment(s) still to send; they go out automatically" else " -- all segments sent"
            )
        }
    }

    /** Starts the first segment and schedules rolls by [segmentSeconds]. */
    private fun beginSegments() {
        val f = nextSegmentFile()
        currentFile = f
        currentStartedAtMs = System.currentTimeMillis()
        source?.startSegment(f)
        scheduleRoll()
    }

    private fun scheduleRoll() {
        rollJob = scope.launch {
            delay(segmentSeconds * 1000L)
            if (isRunning) rollSegment()
        }
    }

    /** Closes the current segment, moves it to the pending dir, opens the next one. */
    private suspend fun rollSegment() {
        val finishedFile = currentFile
        val finishedSeq = sequence
        val startedAt = currentStartedAtMs
        try {
            source?.stopSegment()
        } catch (_: Throwable) { /* keep going */ }
        val durationMs = System.currentTimeMillis() - startedAt
        if (!isRunning) return
        sequence++
        val next = nextSegmentFile()
        currentFile = next
        currentStartedAtMs = System.currentTimeMillis()
        source?.startSegment(next)
        scheduleRoll()
        // Enqueue the finished segment in the background so it doesn't hold up the
        // next segment.
        if (finishedFile != null) {
            finalizeAndEnqueue(finishedFile, finishedSeq, startedAt, durationMs, source)
        }
    }

    private fun nextSegmentFile(): File {
        // Temporary `tmp_` name until the segment is finalized and renamed.
        val sid = sessionId ?: "unknown"
        return File(pendingDir, "tmp_${sid}_$sequence.mp4")
    }

    /**
     * Finalizes a closed segment and moves it into the pending dir as
     * `{session_id}.{sequence}.{started_at_ms}.{duration_ms}.mp4`, then hands it to the
     * uploader. The finalize+rename runs on [ioScope] (off main) so it never
     * blocks segment rolls, and the returned [Job] lets `stop()` wait for it.
     *
     * [sessionOverride] pins the session id for a segment that is finished on the
     * stop path.
     */
    private fun finalizeAndEnqueue(
        file: File,
        seq: Int,
        startedAtMs: Long,
        durationMs: Long,
        src: CameraSource?,
        sessionOverride: String? = null,
    ): Job? {
        val sid = sessionOverride ?: sessionId ?: return null
        return ioScope.launch {
            runCatching { src?.finishSegment(file) }.onFailure {
                Log.w(TAG, "finishing segment $seq failed: ${it.message}")
            }
            val pendingName = "$sid.$seq.$startedAtMs.$durationMs.mp4"
            val target = File(pendingDir, pendingName)
            val moved = runCatching { file.renameTo(target) }.getOrDefault(false)
            val dest = if (moved) target else file
            // An empty file means nothing was encoded for this segment.
            if (dest.length() == 0L) {
                onError(
                    "Segment ${seq + 1} recorded no video \u2014 the camera picture isn't reaching the recorder"
                )
            }
            SegmentUploader.segmentRecorded(context, dest, startedAtMs)
        }
    }

    /**
     * Registers the session with the backend and picks up a fresh segment length.
     * Called once on start. Best-effort: recording proceeds regardless.
     */
    private suspend fun confirmSession() {
        try {
            val sid = sessionId ?: return
            val base = WallBackendStore.getBaseUrl(context) ?: return
            val id = WallBackendStore.getDeviceId(context) ?: return
            val token = WallBackendStore.getToken(context) ?: return

            // Fresh checkin for segment_seconds.
            val checkin = JSONObject()
                .put("app_version", "1.0")
                .put("free_bytes", 0)
                .put("pending_segments", SegmentUploader.pendingCount())
                .toString()
                .toRequestBody("application/json".toMediaType())
            val checkinReq = Request.Builder()
                .url(base.trimEnd('/') + "/api/v1/devices/$id/checkin")
                .header("Authorization", "Bearer $token")
                .post(checkin)
                .build()
            client.newCall(checkinReq).execute().use { resp ->
                if (resp.isSuccessful) {
                    val j = JSONObject(resp.body?.string() ?: "{}")
                    if (j.has("segment_seconds")) segmentSeconds = j.getInt("segment_seconds")
                    // Cache the ICE servers handed out by the check-in.
                    j.optJSONArray("ice_servers")?.let {
                        WallBackendStore.saveIceServers(context, it.toString())
                    }
                }
            }

            // Announce the recording session.
            val body = JSONObject()
                .put("session_id", sid)
                .put("started_at", ISO_FORMAT.format(
                    java.util.Date(if (currentStartedAtMs > 0) currentStartedAtMs else System.currentTimeMillis())
                ))
                .toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url(base.trimEnd('/') + "/api/v1/devices/$id/sessions")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            client.newCall(req).execute().use { resp ->
                // Only flip to true on a successful response.
                if (resp.isSuccessful) sessionConfirmed = true
            }
        } catch (e: Exception) {
            // Best-effort; recording carries on.
            Log.w(TAG, "confirmSession failed: ${e.message}")
        }
    }
}
