/*
 * Runs lecture recording as a foreground service driven by start, stop and flush intents sent
 * through the companion object. onCreate publishes the instance, starts ServerLink and
 * SegmentUploader and goes foreground as data-sync. Once LectureRecorder reports its chosen
 * source, the service adds the camera and microphone types; on stop it drops back to data-sync.
 * After a stop or flush it waits for the upload queue to drain and the recorder to finish before
 * stopping itself. Volatile companion fields expose the running, preview, status and error state
 * to other components.
 */
package com.brivelor.lecturecamera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import androidx.camera.view.PreviewView
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService

class RecordingService : LifecycleService() {

    /**
     * Created in onCreate, so it is always initialized before any onStartCommand reaches it.
     */
    private lateinit var recorder: LectureRecorder
    /**
     * Set by the recorder's source callback and cleared on stop or destroy; the preview methods
     * act only while it is non-null.
     */
    private var currentSource: CameraSource? = null

    override fun onCreate() {
        super.onCreate()
        // While this is non-null, flush() returns without sending an intent.
        instance = this
        ServerLink.start(this)
        SegmentUploader.start(this)
        recorder = LectureRecorder(
            context = this,
            lifecycleOwner = this,
            onStatus = { message ->
                statusText = message
                errorText = null
            },
            onError = { message -> errorText = message }
        )
        // Baseline data-sync foreground; capture-time promotion adds the
        // camera and microphone types once a session starts.
        startBaselineForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            // A start while the recorder is already running is ignored, so repeated start intents
            // never restart capture.
            ACTION_START -> if (!recorder.isRunning) {
                val schoolName = intent?.getStringExtra(EXTRA_SCHOOL_NAME) ?: ""
                val useCctv = intent?.getBooleanExtra(EXTRA_USE_CCTV, false) ?: false
                val display = schoolName.ifBlank { "Unnamed school" }
                // The callback receives the chosen source; only a LocalCameraSource earns the
                // camera type, and the microphone type depends on usesTabletMic.
                recorder.start(previewView = null, useCctv = useCctv) { source ->
                    currentSource = source
                    previewSupported = source.supportsPreview
                    promoteForegroundForCapture(
                        camera = source is LocalCameraSource,
                        microphone = usesTabletMic(source)
                    )
                }
                // Must be set here, because buildNotification and stopWhenSent both read this
                // flag.
                isRunning = true
                // errorText is left as is: a start refused at once has just reported why there.
                statusText = "Starting ($display)..."
            }
            ACTION_STOP -> {
                recorder.stop()
                currentSource = null
                previewSupported = false
                isRunning = false
                // Called after isRunning is cleared, so the rebuilt notification reads "Sending
                // recorded segments..." and the camera and microphone types are dropped.
                startBaselineForeground()
                stopWhenSent()
            }
            ACTION_FLUSH -> stopWhenSent()
        }
        return START_NOT_STICKY
    }

    /** Stop the service only after every segment has reached the server. */
    private fun stopWhenSent() {
        SegmentUploader.onDrained {
            Handler(mainLooper).post {
                // The flag is re-read on the main thread, so a start arriving between the drain
                // and this post keeps the service alive.
                if (!isRunning) {
                    // Recorder still finishing: check again shortly.
                    if (recorder.finishing) {
                        // Each retry goes back through SegmentUploader.onDrained, so the check
                        // runs again after 2,000 ms and only after the queue drains again.
                        Handler(mainLooper).postDelayed(
                            { stopWhenSent() }, 2000L
                        )
                    } else {
                        stopSelf()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Wrapped so that a failing stop still lets the state below be cleared and the instance
        // unpublished.
        runCatching { recorder.stop() }
        currentSource = null
        previewSupported = false
        isRunning = false
        instance = null
        super.onDestroy()
    }

    fun attachPreview(previewView: PreviewView) {
        val source = currentSource
        // Sources without preview support are skipped, so this call does nothing for them.
        if (source != null && source.supportsPreview) source.attachPreview(previewView)
    }

    fun detachPreview() {
        currentSource?.detachPreview()
    }

    private fun startBaselineForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the type must be passed; data-sync covers the upload-only phase.
            startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, buildNotification())
        }
    }

    /**
     * Whether the tablet microphone is in use: the permission must be
     * granted and sound not OFF, and either the source is the local camera
     * or the sound source is TABLET.
     */
    private fun usesTabletMic(source: CameraSource): Boolean {
        val sound = SoundSource.get(this)
        return SoundSource.micPermitted(this) &&
                sound != SoundSource.OFF &&
                (source is LocalCameraSource || sound == SoundSource.TABLET)
    }

    private fun promoteForegroundForCapture(camera: Boolean, microphone: Boolean) {
        // Below Q no type is passed, and the baseline foreground started in onCreate already
        // covers capture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        if (camera) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        // The microphone type needs R. For example, camera and microphone on R give DATA_SYNC or
        // CAMERA or MICROPHONE, while on Q they give only DATA_SYNC or CAMERA.
        if (microphone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        // If the promotion is refused, fall back to the baseline type.
        runCatching { startForeground(NOTIF_ID, buildNotification(), type) }
            .onFailure { startBaselineForeground() }
    }

    private fun buildNotification(): Notification {
        // The channel is rebuilt on every call; creating it again with the same id only updates
        // its name and importance.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Lecture recording",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // The text reflects isRunning at build time, so callers must update that flag before going
        // foreground again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("KII Lecture Camera")
            .setContentText(
                if (isRunning) "Recording lecture..." else "Sending recorded segments to the server..."
            )
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "lecture_recording_channel"
        private const val NOTIF_ID = 1
        private const val ACTION_START = "com.brivelor.lecturecamera.action.START"
        private const val ACTION_STOP = "com.brivelor.lecturecamera.action.STOP"
        private const val ACTION_FLUSH = "com.brivelor.lecturecamera.action.FLUSH"
        private const val EXTRA_SCHOOL_NAME = "school_name"
        private const val EXTRA_USE_CCTV = "use_cctv"

        /**
         * Written only by the service; other components read it to tell whether capture is in
         * progress.
         */
        @Volatile
        var isRunning: Boolean = false
            private set

        @Volatile
        var previewSupported: Boolean = false
            private set

        /**
         * Publicly writable; the recorder's onStatus callback also clears errorText whenever it
         * sets this.
         */
        @Volatile
        var statusText: String = ""

        @Volatile
        var errorText: String? = null

        @Volatile
        var instance: RecordingService? = null
            private set

        fun start(context: Context, schoolName: String, useCctv: Boolean) {
            val intent = Intent(context, RecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_SCHOOL_NAME, schoolName)
                .putExtra(EXTRA_USE_CCTV, useCctv)
            // A foreground start obliges the service to call startForeground promptly, which
            // onCreate does.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // If the service is not alive, this creates it; onCreate goes foreground, and the stop
            // path then waits for the drain before stopping.
            context.startService(
                Intent(context, RecordingService::class.java).setAction(ACTION_STOP)
            )
        }

        /**
         * Start the service to wait for pending uploads, then stop it once
         * the upload queue is empty. No-op while the service is alive.
         */
        fun flush(context: Context) {
            if (instance != null) return
            val intent = Intent(context, RecordingService::class.java).setAction(ACTION_FLUSH)
            // Failures from the platform refusing a foreground start are swallowed, so the flush
            // is simply skipped.
            runCatching { context.startForegroundService(intent) }
        }
    }
}
