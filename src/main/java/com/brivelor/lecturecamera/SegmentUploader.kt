package com.brivelor.lecturecamera

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.StatFs
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source
import org.json.JSONObject

/**
 * Uploads finished segments from lecture_pending/ to the server, one at a time
 * and oldest first, via POST /api/v1/devices/{id}/segments. A file is deleted
 * only after the server confirms it; otherwise it stays and is retried every
 * 30 s or when the worker is woken. If the server has lost a session
 * (400 SESSION_NOT_FOUND) the session is re-created from the local start time
 * and the upload retried once.
 */
object SegmentUploader {

    data class Status(
        val online: Boolean = true,
        val sendingName: String? = null,
        val sentBytes: Long = 0,
        val totalBytes: Long = 0,
        val bytesPerSec: Double = 0.0,
        val queuedCount: Int = 0,
        val queuedBytes: Long = 0,
        val lastError: String? = null,
        val lastSuccessAtMs: Long = 0,
        val lastSentMs: Long = 0
    )

    @Volatile var status = Status()
        private set
    /** Path of the file currently on the wire — lets pendingSegments() mark it as sending. */
    @Volatile private var sendingPath: String? = null

    private const val TAG = "SegmentUploader"
    private const val RETRY_INTERVAL_MS = 30_000L
    /**
     * 2 * 1024^3 = 2,147,483,648 bytes.
     */
    private const val MIN_FREE_BYTES = 2L * 1024 * 1024 * 1024  // 2 GB
    private const val PREFS = "segment_stats"
    private const val STATS_DAYS = 14

    /** Per-day segment counts (local date), kept in SharedPreferences. */
    data class DayStats(
        val day: String,        // yyyy-MM-dd, local
        val recorded: Int,      // capture finished normally
        val sent: Int,          // confirmed by the server
        val waiting: Int,       // currently in the transfer store
        val dropped: Int,       // deleted for space before the server had them
        val waitingBytes: Long,
        val empty: Int = 0      // finished but nothing was recorded
    )

    /**
     * The whole read-modify-write runs under the lock, so concurrent bumps cannot overwrite each
     * other's counts.
     */
    @Synchronized
    private fun bump(context: Context, day: String, field: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val all = runCatching { JSONObject(prefs.getString("days", "{}")!!) }
            .getOrDefault(JSONObject())
        val d = all.optJSONObject(day) ?: JSONObject()
        d.put(field, d.optInt(field) + 1)
        all.put(day, d)
        // keep only the newest STATS_DAYS entries
        all.keys().asSequence().toList().sortedDescending().drop(STATS_DAYS)
            .forEach(all::remove)
        prefs.edit().putString("days", all.toString()).apply()
    }

    fun dayStats(context: Context): List<DayStats> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val all = runCatching { JSONObject(prefs.getString("days", "{}")!!) }
            .getOrDefault(JSONObject())
        // listPending() needs appContext, which may not be set yet
        if (!::appContext.isInitialized) appContext = context.applicationContext
        val waitingByDay = listPending().groupBy { dayOf(it.startedAtMs) }
        // This is a union, so a day whose only files are still waiting is listed even with no
        // stored counts.
        val days = (all.keys().asSequence().toSet() + waitingByDay.keys)
            .sortedDescending()
        return days.map { day ->
            val d = all.optJSONObject(day) ?: JSONObject()
            val w = waitingByDay[day] ?: emptyList()
            DayStats(
                day = day,
                recorded = d.optInt("recorded"),
                sent = d.optInt("sent"),
                waiting = w.size,
                dropped = d.optInt("dropped"),
                waitingBytes = w.sumOf { it.file.length() },
                empty = d.optInt("empty")
            )
        }
    }

    /** State of one listed segment: a finished segment is being sent or waiting;
     *  a tmp_ file is either the one being recorded or one that never finished. */
    enum class PendingState { SENDING, WAITING, RECORDING, UNFINISHED }
    data class PendingInfo(
        val file: File,
        val sessionId: String,
        val seq: Int,
        val startedAtMs: Long,
        val durationMs: Long,
        val sizeBytes: Long,
        val state: PendingState
    )

    /** Finished segments in queue order (the one on the wire marked SENDING),
     *  followed by the tmp_ files still in the pending folder. */
    fun pendingSegments(context: Context): List<PendingInfo> {
        if (!::appContext.isInitialized) appContext = context.applicationContext
        val sending = sendingPath
        val sealed = listPending().map {
            PendingInfo(it.file, it.sid, it.seq, it.startedAtMs, it.durationMs,
                it.file.length(), if (it.file.path == sending) PendingState.SENDING else PendingState.WAITING)
        }
        // tmp_<sid>_<seq>.mp4 files are segments that have not been finished.
        // At most the newest one is being recorded (while RecordingService runs);
        // any other was never finished and is shown as unfinished.
        val unseen = pendingDir(context)
            .listFiles { f -> f.name.startsWith("tmp_") && f.name.endsWith(".mp4") }
            .orEmpty().sortedBy { it.lastModified() }
        val newest = unseen.lastOrNull()
        val aborted = unseen.map { f ->
            val core = f.name.removePrefix("tmp_").removeSuffix(".mp4")
            // substringBeforeLast keeps underscores inside the session id; a sequence that is not
            // a number shows as 0.
            val sid = core.substringBeforeLast('_')
            val seq = core.substringAfterLast('_').toIntOrNull() ?: 0
            // Only the newest tmp_ file, and only while RecordingService runs, is shown as
            // recording; every other tmp_ file is unfinished.
            val isCurrent = RecordingService.isRunning && f == newest
            PendingInfo(f, sid, seq, f.lastModified(), 0,
                f.length(), if (isCurrent) PendingState.RECORDING else PendingState.UNFINISHED)
        }
        return sealed + aborted
    }

    private class Pending(val file: File, val sid: String, val seq: Int,
                          val startedAtMs: Long, val durationMs: Long)

    private val ISO_UTC = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob())
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var started = false
    private lateinit var appContext: Context
    /**
     * Session ids already created on the server in this process; the set is in memory only, so
     * after a restart each session is created again.
     */
    private val confirmedSessions = HashSet<String>()
    private val drainedListeners = ArrayList<() -> Unit>()
    private var lastReEnrollMs = 0L
    @Volatile private var tokenRejected = false

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(ServerLink.interceptor)
        .build()

    /** Records a segment that finished without any video and reports it. */
    fun segmentEmpty(context: Context, seq: Int, startedAtMs: Long) {
        bump(context, dayOf(startedAtMs), "empty")
        val at = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(startedAtMs))
        status = status.copy(lastError = "Segment ${seq + 1} (started $at) recorded no video \u2014 the camera picture didn't reach the recorder")
    }

    fun pendingDir(context: Context): File =
        File(context.filesDir, "lecture_pending").also { it.mkdirs() }

    @Synchronized
    fun start(context: Context) {
        // A second start() is ignored, so only one worker loop and one network callback ever
        // exist.
        if (started) return
        started = true
        appContext = context.applicationContext
        watchNetwork()
        scope.launch {
            while (true) {
                runCatching { uploadPass() }
                    .onFailure { Log.w(TAG, "upload pass failed: ${it.message}") }
                // Runs after the pass, so one 401 anywhere in it is enough to trigger
                // re-registration.
                if (tokenRejected) reEnroll()
                refreshQueue()
                // The queue is re-scanned first, so listeners run only when no finished file is
                // left, including ones that were rejected or failed.
                if (status.queuedCount == 0) notifyDrained()
                // Sleeps up to 30 s, or less if woken; with the CONFLATED channel, many wakeUp()
                // calls while a pass runs collapse into one extra pass.
                withTimeoutOrNull(RETRY_INTERVAL_MS) { wake.receive() }
            }
        }
    }

    fun wakeUp() { wake.trySend(Unit) }

    /** Number of segments waiting to be sent, as of the worker's last scan. */
    fun pendingCount(): Int = status.queuedCount

    /** Is anything still waiting to be sent? Counts the same finished .mp4 files
     *  listPending() scans, not the tmp_ files that are still being written. */
    fun hasPending(context: Context): Boolean =
        pendingDir(context).listFiles { f ->
            f.name.endsWith(".mp4") && !f.name.startsWith("tmp_")
        }?.isNotEmpty() == true

    /** Run [listener] once, the next time the worker finds the queue empty.
     *  Wakes the worker so it re-scans now instead of waiting out the retry interval. */
    fun onDrained(listener: () -> Unit) {
        synchronized(drainedListeners) { drainedListeners.add(listener) }
        wakeUp()
    }

    private fun notifyDrained() {
        // Listeners are copied and cleared under the lock, then run outside it, so a listener that
        // calls onDrained() is queued for the next drain instead of running now.
        val listeners = synchronized(drainedListeners) {
            val snapshot = drainedListeners.toList()
            drainedListeners.clear()
            snapshot
        }
        // One failing listener does not stop the others or the worker loop.
        for (listener in listeners) runCatching { listener() }
    }

    /** Called for each finished segment. */
    fun segmentRecorded(context: Context, file: File, startedAtMs: Long) {
        bump(context, dayOf(startedAtMs), "recorded")
        // Space is freed before the queue is re-counted, so the status reflects any segments that
        // were dropped.
        ensureFreeSpace(context, file)
        refreshQueue()
        wakeUp()
    }

    private fun listPending(): List<Pending> {
        val dir = pendingDir(appContext)
        // tmp_ files are still being written and are never part of the upload queue
        val files = dir.listFiles { f ->
            f.name.endsWith(".mp4") && !f.name.startsWith("tmp_")
        } ?: return emptyList()
        // Names with fewer than four dot fields, or non-numeric seq/start/duration, are skipped
        // and never uploaded or deleted here; the rest are sorted oldest start first, with seq
        // breaking ties.
        return files.mapNotNull { f ->
            // {sessionId}.{sequence}.{startedAtMs}.{durationMs}.mp4
            val parts = f.nameWithoutExtension.split(".")   // .mp4 already stripped
            if (parts.size < 4) return@mapNotNull null
            val dur = parts.last().toLongOrNull() ?: return@mapNotNull null
            val start = parts[parts.size - 2].toLongOrNull() ?: return@mapNotNull null
            val seq = parts[parts.size - 3].toIntOrNull() ?: return@mapNotNull null
            // The session id may itself contain dots, so only the last three fields are split off
            // and the rest is joined back; "a.b.3.1700000000000.60000" gives sid "a.b", seq 3,
            // start 1700000000000, duration 60000 ms.
            val sid = parts.dropLast(3).joinToString(".")
            Pending(f, sid, seq, start, dur)
        }.sortedWith(compareBy({ it.startedAtMs }, { it.seq }))
    }

    private fun refreshQueue() {
        val q = listPending()
        status = status.copy(queuedCount = q.size, queuedBytes = q.sumOf { it.file.length() })
    }

    private fun uploadPass() {
        val baseUrl = WallBackendStore.getBaseUrl(appContext) ?: return
        val deviceId = WallBackendStore.getDeviceId(appContext) ?: return
        val token = WallBackendStore.getToken(appContext) ?: return
        val queue = listPending()
        status = status.copy(queuedCount = queue.size, queuedBytes = queue.sumOf { it.file.length() })
        if (queue.isEmpty()) return   // notifyDrained is the caller's job
        // group by session: the earliest pending start is the session's start time
        val sessionStart = queue.groupBy { it.sid }.mapValues { (_, segs) -> segs.minOf { it.startedAtMs } }

        for (p in queue) {
            // The file may have been deleted since the listing, for example by ensureFreeSpace().
            if (!p.file.exists()) continue
            // The empty file is deleted and counted as "empty" rather than "sent" or "dropped".
            if (p.file.length() == 0L) {
                // a zero-byte file can never be uploaded
                Log.w(TAG, "Segment ${p.seq} of ${p.sid} is empty, removing")
                p.file.delete()
                segmentEmpty(appContext, p.seq, p.startedAtMs)
                continue
            }
            if (p.sid !in confirmedSessions) {
                // A session that cannot be created stops the whole pass, not just this file,
                // because later files fail against the same server.
                if (!createSession(baseUrl, deviceId, token, p.sid, sessionStart.getValue(p.sid))) return
            }
            var result = upload(baseUrl, deviceId, token, p)
            if (result == Result.SessionMissing) {
                // server lost the session: re-create, retry once
                confirmedSessions.remove(p.sid)
                if (!createSession(baseUrl, deviceId, token, p.sid, sessionStart.getValue(p.sid))) return
                result = upload(baseUrl, deviceId, token, p)
            }
            // Rejected moves on to the next file, while Failed or a second SessionMissing ends the
            // pass, so later files wait for the next wake or 30 s retry.
            when (result) {
                is Result.Ok -> { /* deleted inside upload() */ }
                // the server refused this file; it is kept and the pass goes on with the next one
                is Result.Rejected -> Log.w(TAG, "Segment ${p.seq} of ${p.sid} rejected: ${result.why} (kept, will retry later)")
                is Result.Failed, Result.SessionMissing -> return   // wait for the next retry
            }
            refreshQueue()
        }
    }

    /** The server rejected the device token: register again so sending can resume.
     *  Rate-limited to one attempt per 10 minutes. */
    private suspend fun reEnroll() {
        // 10 * 60_000 = 600,000 ms, so at most one re-registration attempt every 10 minutes.
        if (System.currentTimeMillis() - lastReEnrollMs < 10 * 60_000) return
        lastReEnrollMs = System.currentTimeMillis()
        val school = appContext.getSharedPreferences("lecture_prefs", Context.MODE_PRIVATE)
            .getString("school_name", "")?.trim().orEmpty().ifBlank { "Unnamed school" }
        val name = "$school (Android, ${android.os.Build.MODEL})"
        when (val r = WallBackendStore.forceEnroll(appContext, name)) {
            is WallBackendStore.EnrollResult.Enrolled -> {
                Log.i(TAG, "server didn't know this tablet's token; re-registered as ${r.deviceId}")
                tokenRejected = false
                // sessions confirmed under the old registration must be created again
                synchronized(confirmedSessions) { confirmedSessions.clear() }
                status = status.copy(lastError = "Re-registered with the server (its record had been removed) \u2014 sending resumes")
                wakeUp()
            }
            is WallBackendStore.EnrollResult.Failed ->
                status = status.copy(lastError = "The server no longer recognises this tablet and re-registering failed: ${r.message}")
            WallBackendStore.EnrollResult.AlreadyConfigured -> Unit
        }
    }

    /** Returns false if the session could not be created and the pass must stop. */
    private fun createSession(baseUrl: String, deviceId: String, token: String,
                              sid: String, startedAtMs: Long): Boolean {
        val body = JSONObject()
            .put("session_id", sid)
            .put("started_at", ISO_UTC.format(Date(startedAtMs)))
            .toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v1/devices/$deviceId/sessions")
            .header("Authorization", "Bearer $token")
            .post(body).build()
        try {
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    confirmedSessions.add(sid)
                    // The server did answer, so the device is online even when it refused.
                    status = status.copy(online = true)
                } else {
                    if (resp.code == 401) tokenRejected = true
                    status = status.copy(online = true,
                        lastError = "Server refused the lecture session (HTTP ${resp.code})")
                    return false
                }
            }
        } catch (e: IOException) {
            // Only a transport error marks the device offline; HTTP errors leave online as it was.
            status = status.copy(online = false, sendingName = null, lastError = "No connection to the server: ${e.message}")
            return false
        }
        return true
    }

    private sealed class Result {
        object Ok : Result()
        object SessionMissing : Result()
        class Failed(val why: String) : Result()
        class Rejected(val why: String) : Result()
    }

    /** Streams the file and reports the cumulative bytes written, at most
     *  every 250 ms and once more at the end. */
    private class ProgressFileBody(
        private val file: File,
        private val type: MediaType,
        private val onProgress: (Long) -> Unit
    ) : RequestBody() {
        override fun contentType() = type
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            file.source().use { source ->
                val buffer = Buffer()
                var sent = 0L
                var lastReport = 0L
                while (true) {
                    val read = source.read(buffer, 64 * 1024)
                    if (read == -1L) break
                    sink.write(buffer, read)
                    sent += read
                    val now = System.currentTimeMillis()
                    // lastReport starts at 0, so the first chunk is always reported.
                    if (now - lastReport > 250) {
                        onProgress(sent)
                        lastReport = now
                    }
                }
                // The last chunk may fall inside the 250 ms window, so the exact total is reported
                // once more.
                onProgress(sent)   // final exact count
            }
        }
    }

    private fun upload(baseUrl: String, deviceId: String, token: String, p: Pending): Result {
        val fileLen = p.file.length()
        val metadata = JSONObject()
            .put("session_id", p.sid)
            .put("sequence", p.seq)
            .put("started_at", ISO_UTC.format(Date(p.startedAtMs)))
            .put("duration_ms", p.durationMs)
            .put("sha256", sha256Hex(p.file))
            .put("mime_type", "video/mp4")

        val label = "lecture ${SimpleDateFormat("EEE HH:mm", Locale.getDefault())
            .format(Date(p.startedAtMs))}, segment ${p.seq + 1}"
        val sendStarted = System.currentTimeMillis()
        // show "sending" immediately, before the first body byte is written
        status = status.copy(sendingName = label, sentBytes = 0,
            totalBytes = fileLen, bytesPerSec = 0.0)
        // Set before the request and cleared in the finally block, so the SENDING mark never
        // outlives this call.
        sendingPath = p.file.path
        val fileBody = ProgressFileBody(p.file, "video/mp4".toMediaType()) { sent ->
            val secs = (System.currentTimeMillis() - sendStarted) / 1000.0
            status = status.copy(
                sentBytes = sent,
                bytesPerSec = if (secs > 0.5) sent / secs else 0.0
            )
        }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("metadata", null, metadata.toString().toRequestBody("application/json".toMediaType()))
            .addFormDataPart("file", p.file.name, fileBody)
            .build()
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v1/devices/$deviceId/segments")
            .header("Authorization", "Bearer $token")
            .post(multipart).build()
        return try {
            client.newCall(req).execute().use { resp ->
                val ms = System.currentTimeMillis() - sendStarted
                when {
                    resp.isSuccessful -> {
                        // Deleted only after a 2xx answer; every other outcome leaves the file for
                        // a later pass.
                        p.file.delete()
                        bump(appContext, dayOf(p.startedAtMs), "sent")
                        Log.i(TAG, "Segment ${p.seq} sent (${fileLen/1024} KB in ${ms} ms)")
                        status = status.copy(online = true, sendingName = null,
                            lastError = null, lastSuccessAtMs = System.currentTimeMillis(),
                            lastSentMs = ms)
                        Result.Ok
                    }
                    else -> {
                        // The body is read because SESSION_NOT_FOUND is only visible in the
                        // response text.
                        val bodyStr = resp.body?.string().orEmpty()
                        if (resp.code == 401) tokenRejected = true   // triggers re-registration
                        status = status.copy(sendingName = null,
                            lastError = "Server answered HTTP ${resp.code} for $label")
                        when {
                            // This must be checked before the 4xx rule below, or a lost session
                            // would be treated as a permanent rejection instead of being
                            // re-created.
                            resp.code == 400 && bodyStr.contains("SESSION_NOT_FOUND") -> Result.SessionMissing
                            // 408/429 stay retryable: time-outs and rate limits are transient
                            resp.code in 400..499 && resp.code != 401 &&
                                resp.code != 408 && resp.code != 429 ->
                                Result.Rejected("HTTP ${resp.code} $bodyStr")
                            else -> Result.Failed("HTTP ${resp.code}")
                        }
                    }
                }
            }
        } catch (e: IOException) {
            val ms = System.currentTimeMillis() - sendStarted
            Log.w(TAG, "Segment ${p.seq} upload failed after ${ms} ms: ${e.message}")
            status = status.copy(online = false, sendingName = null,
                lastError = "Upload interrupted: ${e.message}")
            Result.Failed(e.message ?: "IOException")
        } finally {
            sendingPath = null
        }
    }

    private fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the digest is 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun watchNetwork() {
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return
        // If registering the callback throws, the worker still runs on its 30 s timer.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // A new default network triggers a pass at once instead of waiting out the retry
                // interval.
                override fun onAvailable(network: Network) = wakeUp()
                override fun onLost(network: Network) { status = status.copy(online = false) }
            })
        }
    }

    /** Free bytes on the data partition, or -1 if it cannot be determined. */
    fun freeBytes(context: Context): Long =
        runCatching { StatFs(context.filesDir.path).availableBytes }.getOrDefault(-1)

    /** Below MIN_FREE_BYTES, deletes the oldest unsent segments (never [keep] or the one on
     *  the wire) until enough space is free. */
    private fun ensureFreeSpace(context: Context, keep: File) {
        var free = freeBytes(context)
        // -1 means the free space is unknown, and nothing is deleted then.
        if (free >= 0 && free < MIN_FREE_BYTES) {
            if (!::appContext.isInitialized) appContext = context.applicationContext
            // listPending() is oldest first, so the oldest unsent segments go first.
            for (p in listPending()) {
                if (free >= MIN_FREE_BYTES) break
                if (p.file == keep) continue   // the segment that just finished must survive
                if (p.file.path == sendingPath) continue   // its upload may still succeed
                val bytes = p.file.length()
                if (p.file.delete()) {
                    // Free space is estimated by adding the deleted sizes rather than asking
                    // StatFs again.
                    free += bytes
                    bump(context, dayOf(p.startedAtMs), "dropped")
                    Log.w(TAG, "Storage low: dropped unsent segment ${p.seq} of ${p.sid} (${bytes/1024} KB)")
                    status = status.copy(lastError = "Storage nearly full: oldest unsent segments are being deleted")
                }
            }
        }
    }

    private fun dayOf(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))
}
