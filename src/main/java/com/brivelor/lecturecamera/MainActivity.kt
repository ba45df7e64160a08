/*
 * The activity builds its views and step rows in onCreate, then a main-looper tick, posted in
 * onStart and removed in onStop, repaints the status lines, steps and preview every second and
 * re-checks the network on every thirtieth tick. Long router, camera and server jobs go through
 * runJob, which runs them on Dispatchers.IO and streams their progress into a Step's detail line,
 * or through showJob, which streams it into a dialog. While the Wi-Fi or internet step is busy,
 * checkNetwork skips its router queries. The preview fields are changed only by refreshPreview,
 * playCctv and onStop, so stopping the activity tears down both the tablet preview and the RTSP
 * player.
 */
package com.brivelor.lecturecamera

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.ui.PlayerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's start: the camera preview, school name and start/stop, the recording status,
 * the four setup steps (Wi-Fi, internet, camera, server), the upload, server link and
 * version lines, and the Settings dialog.
 */
class MainActivity : AppCompatActivity() {

    /** One setup step (item_step). A job's progress or outcome, [note], replaces its detail line. */
    private class Step(root: View, title: String, private val number: Int) {
        val badge: TextView = root.findViewById(R.id.stepBadge)
        val status: TextView = root.findViewById(R.id.stepStatus)
        val extra: TextView = root.findViewById(R.id.stepExtra)
        val action: MaterialButton = root.findViewById(R.id.stepAction)
        val action2: MaterialButton = root.findViewById(R.id.stepAction2)
        /**
         * Set by runJob while its job runs: runJob ignores repeat taps on the same step, and
         * checkNetwork skips the router checks while the Wi-Fi or internet step is busy.
         */
        var busy = false
        /**
         * The detail text from the last show() call; render() uses it only when note is null.
         */
        private var info: String? = null
        /**
         * When a job returns null, runJob sets note back to null and the step's own detail
         * reappears; for example, a finished camera setup brings back lastSummary.
         */
        var note: String? = null
            set(value) { field = value; render() }

        init { root.findViewById<TextView>(R.id.stepTitle).text = title }

        /**
         * For the camera and server steps, refresh calls this every second; for the Wi-Fi and
         * internet steps, checkNetwork calls it. A step that isn't ok shows its number, so
         * show(false, …) on step 3 gives a "3" badge with the warn tint.
         */
        fun show(ok: Boolean, line: String, info: String?) {
            badge.text = if (ok) "✓" else number.toString()
            badge.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(badge.context, if (ok) R.color.ok else R.color.warn))
            status.text = line
            this.info = info
            render()
        }

        private fun render() {
            extra.text = note ?: info.orEmpty()
            // The detail line is hidden when both note and info are null or empty.
            extra.isVisible = extra.text.isNotEmpty()
        }
    }

    /**
     * SettingsDialog also writes KEY_USE_CCTV into this same PREFS file, and refreshPreview reads
     * it through useCctv().
     */
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private lateinit var cameraPreview: PreviewView
    private lateinit var cctvPreview: PlayerView
    private lateinit var ipCameraPlaceholder: TextView
    private lateinit var cctvBadge: TextView
    private lateinit var schoolNameInput: EditText
    private lateinit var startButton: MaterialButton
    private lateinit var statusText: TextView
    private lateinit var uploadStatus: TextView
    private lateinit var linkStatus: TextView
    private lateinit var versionStatus: TextView
    private lateinit var wifiStep: Step
    private lateinit var internetStep: Step
    private lateinit var cameraStep: Step
    private lateinit var serverStep: Step

    /**
     * Whether the tablet preview is attached to RecordingService. refreshPreview compares it with
     * previewSupported each second, so attach and detach run only when that value changes.
     */
    private var previewAttached = false
    private var cctvPlayer: ExoPlayer? = null
    /**
     * The URL the current cctvPlayer was built for. refreshPreview compares it each tick, so the
     * player is rebuilt only when the URL changes.
     */
    private var cctvUrl: String? = null
    /**
     * Set by the player's error listener; it hides the PlayerView and shows the placeholder with
     * the error until the next playCctv.
     */
    private var cctvFailed = false
    /**
     * While true, refresh leaves versionStatus unchanged.
     */
    private var updateRunning = false
    /**
     * Guards against checkNetwork starting a second self-enrollment while one is still in flight.
     */
    private var enrolling = false
    private var enrollError: String? = null
    /**
     * Filled by checkNetwork; a non-null value turns the internet step's button into "Undo hotspot
     * clash".
     */
    private var addressWarning: String? = null
    private var ticks = 0

    // The lines refresh every second; the router and internet checks every 30 s.
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // This is a post-increment, so the first run after onStart (ticks 0) checks, and later
            // runs check at ticks 30, 60 and so on, which is every 30 s at the 1 s repost.
            if (ticks++ % 30 == 0) checkNetwork()
            refresh()
            // The runnable reposts itself; only onStop's removeCallbacks ends the loop.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * A scan that returns no contents ends here silently; text that HotspotSetup.parse rejects
     * puts an explanation in the internet step's note.
     */
    private val scanQr = registerForActivityResult(ScanContract()) { result ->
        val text = result.contents ?: return@registerForActivityResult
        val hotspot = HotspotSetup.parse(text)
        if (hotspot == null) {
            internetStep.note = "That QR code isn't a Wi-Fi code. On the teacher's phone, open the hotspot's \"Share\" QR code and scan that."
            return@registerForActivityResult
        }
        // The hotspot is saved before the join runs, so it stays saved whatever the join's
        // outcome.
        HotspotSetup.save(this, hotspot)
        runJob(internetStep, "Hotspot ${HotspotSetup.describe(hotspot)}") { progress ->
            TendaRouter.joinHotspot(this, progress, hotspot)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        cameraPreview = findViewById(R.id.cameraPreview)
        // Playback controls are turned off: the view is only a live preview.
        cctvPreview = findViewById<PlayerView>(R.id.cctvPreview).apply { useController = false }
        ipCameraPlaceholder = findViewById(R.id.ipCameraPlaceholder)
        cctvBadge = findViewById(R.id.cctvBadge)
        schoolNameInput = findViewById(R.id.schoolNameInput)
        startButton = findViewById(R.id.startButton)
        statusText = findViewById(R.id.statusText)
        uploadStatus = findViewById(R.id.uploadStatus)
        linkStatus = findViewById(R.id.linkStatus)
        versionStatus = findViewById(R.id.versionStatus)
        wifiStep = Step(findViewById(R.id.step1), "Wi-Fi", 1)
        internetStep = Step(findViewById(R.id.step2), "Internet", 2)
        cameraStep = Step(findViewById(R.id.step3), "Camera", 3)
        serverStep = Step(findViewById(R.id.step4), "Server", 4)

        schoolNameInput.setText(prefs.getString(KEY_SCHOOL_NAME, ""))
        // The trimmed name is saved on every edit, so RecordingService.start and displayNameFor
        // see the same text.
        schoolNameInput.doAfterTextChanged {
            prefs.edit().putString(KEY_SCHOOL_NAME, it.toString().trim()).apply()
        }
        startButton.setOnClickListener {
            // The button toggles on RecordingService.isRunning; its label follows on the next
            // refresh, up to a second later.
            if (RecordingService.isRunning) RecordingService.stop(this)
            else RecordingService.start(this, schoolNameInput.text.toString().trim(), useCctv())
        }
        findViewById<View>(R.id.settingsButton).setOnClickListener { SettingsDialog.show(this) }
        uploadStatus.setOnClickListener { PendingSegmentsDialog.show(this) }

        // These are placeholders until the first checkNetwork, which the first tick runs.
        wifiStep.show(false, "Checking…", null)
        internetStep.show(false, "Checking…", null)
        wifiStep.action.text = "Set up router"
        // Stays hidden unless checkNetwork finds the TendaRouter.WifiState.NewRouter state.
        wifiStep.action.isVisible = false
        wifiStep.action.setOnClickListener {
            runJob(wifiStep, "Setting up the new router…") { progress -> setUpNewRouter(progress, this) }
        }
        wifiStep.action2.text = "Probe router"
        wifiStep.action2.setOnClickListener { probeRouter() }
        internetStep.action.text = "Scan hotspot QR"
        internetStep.action.setOnClickListener {
            // One button runs two jobs, chosen by the addressWarning from the last checkNetwork.
            if (addressWarning != null) {
                runJob(internetStep, "Undoing the hotspot clash…") { progress -> undoHotspotClash(progress, this) }
            } else {
                scanQr.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Scan the Wi-Fi QR code of the teacher's hotspot").setBeepEnabled(false))
            }
        }
        internetStep.action2.text = "Networks"
        internetStep.action2.setOnClickListener {
            showJob("Networks the router sees") {
                // A failed scan throws from getOrThrow, and showJob shows the exception's message.
                // Each network gives one line such as "name · ? · -60 dBm" when the security text
                // is empty.
                scanNetworks(this).getOrThrow().joinToString("\n") { n ->
                    "${n.ssid} · ${n.security.ifEmpty { "?" }} · ${n.signal} dBm" +
                        if (n.supported) "" else " · can't join (security)"
                }.ifEmpty { "The router sees no networks." }
            }
        }
        cameraStep.action.text = "Test camera"
        cameraStep.action.setOnClickListener { testCamera() }
        cameraStep.action2.text = "Set up camera now"
        cameraStep.action2.setOnClickListener { setUpCamera() }
        serverStep.action.text = "Re-enroll"
        // Launched directly, not through runJob, so the server step gets no busy guard and no
        // progress note here.
        serverStep.action.setOnClickListener { lifecycleScope.launch { reEnroll(this@MainActivity) } }
        serverStep.action2.text = "Reconnect"
        serverStep.action2.setOnClickListener {
            // A non-null return from connectNow is shown as the failure; null clears the note, and
            // the server step's own detail shows again.
            runJob(serverStep, "Reconnecting…") { ServerLink.connectNow()?.let { "Couldn't connect: $it" } }
        }

        askPermissions()
        HotspotSetup.init(this)
        ServerLink.start(this)
        // Segments left pending from before are flushed when the activity is created, without
        // waiting for a recording.
        if (SegmentUploader.hasPending(this)) RecordingService.flush(this)
        lifecycleScope.launch { CameraProvisioner.provision(this@MainActivity) }
        // The outcome text is ignored here; refresh shows UpdateChecker.lastResult on the version
        // line.
        if (UpdateChecker.isDue(this)) runUpdateCheck { }
    }

    override fun onStart() {
        super.onStart()
        // Resetting ticks makes the first tick after every start run checkNetwork at once.
        ticks = 0
        handler.post(tick)
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        // The preview is detached, and the flag cleared, so the next refreshPreview attaches it
        // again.
        if (previewAttached) RecordingService.instance?.detachPreview()
        previewAttached = false
        // Releases the player and clears cctvUrl, so the first refresh after onStart rebuilds it
        // if a URL applies.
        playCctv(null)
        super.onStop()
    }

    /** The name this tablet registers under, as SegmentUploader's re-registration builds it. */
    fun displayNameFor(): String =
        prefs.getString(KEY_SCHOOL_NAME, "")?.trim().orEmpty().ifBlank { "Unnamed school" } +
            " (Android, ${Build.MODEL})"

    /** Checks for an update, showing the download and install in UpdateProgressDialog, and
     *  reports the outcome's text to [onResult]. */
    fun runUpdateCheck(onResult: (String) -> Unit) {
        val dialog = UpdateProgressDialog(this)
        // Set before launching, so refresh leaves the version line to the dialog for the whole
        // check.
        updateRunning = true
        lifecycleScope.launch {
            var last = ""
            val installing = UpdateChecker.checkAndInstall(this@MainActivity,
                UpdateChecker.Progress { version, done, total ->
                    runOnUiThread { dialog.show(version, done, total) }
                }) { msg ->
                last = msg
                // Only messages starting with "Installing" switch the dialog; every message is
                // kept in last for the outcome.
                if (msg.startsWith("Installing")) runOnUiThread { dialog.installing(msg) }
            }
            updateRunning = false
            // The failure dialog's retry calls runUpdateCheck again with the same onResult, which
            // makes a new dialog.
            if (installing) dialog.dismissSoon() else dialog.failed(last) { runUpdateCheck(onResult) }
            // onResult always receives the last message, whether or not an install started.
            onResult(last)
        }
    }

    /**
     * A missing preference counts as true, so the IP camera is the default source.
     */
    internal fun useCctv(): Boolean = prefs.getBoolean(KEY_USE_CCTV, true)

    /** "Set up camera now" (Camera step and Settings): the camera sweep, forced. */
    internal fun setUpCamera() = runJob(cameraStep, "Setting up the camera…") {
        // A finished sweep is shown through lastSummary, the step's detail line.
        if (CameraProvisioner.provision(this, force = true) != null) null
        else "Camera setup didn't run: no camera IP is set, a lecture is recording, or the camera isn't reachable."
    }

    internal fun probeRouter() = showJob("Router probe") { HotspotSetup.probeRouter(this) }

    /** A dialog a background job fills in: each line it reports, then the text it returns. */
    internal fun showJob(title: String, job: suspend ((String) -> Unit) -> String?) {
        val density = resources.displayMetrics.density
        // A 24 dp padding converted to pixels; the top and bottom get a third of it.
        val pad = (24 * density).toInt()
        val lines = ArrayList<String>()
        val body = TextView(this).apply {
            textSize = 14f
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.on_surface))
            setPadding(pad, pad / 3, pad, pad / 3)
            text = "Working…"
        }
        // Each reported line is shown after a blank line; trailing whitespace is trimmed first.
        fun add(line: String) { lines += line.trimEnd(); body.text = lines.joinToString("\n\n") }
        // Close only dismisses the dialog; nothing here cancels the job, which keeps running in
        // lifecycleScope.
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(ScrollView(this).apply { addView(body) })
            .setPositiveButton("Close", null)
            .show()
        lifecycleScope.launch {
            val end = try {
                // The job runs on IO, and each line it reports hops to the main thread, because
                // add changes the TextView.
                withContext(Dispatchers.IO) { job { line -> runOnUiThread { add(line) } } }
            } catch (e: Exception) {
                // A thrown exception becomes the final line, e.g. the failure from scanNetworks'
                // getOrThrow.
                e.message ?: e.javaClass.simpleName
            }
            // A null result adds no final line, so the last reported line stays last.
            end?.let { add(it) }
        }
    }

    /** A connection-test step as a line: a mark, the title and the detail. */
    internal fun stepLine(s: CameraConnectionTest.Step): String {
        // Used for both the camera test here and SettingsDialog's Tailscale speed test.
        val mark = when (s.status) {
            CameraConnectionTest.Status.OK -> "✓"
            CameraConnectionTest.Status.FAIL -> "✗"
            CameraConnectionTest.Status.WARN -> "!"
            CameraConnectionTest.Status.INFO -> "•"
        }
        return "$mark ${s.title}\n${s.detail}"
    }

    private fun testCamera() {
        val ip = WallBackendStore.getCameraIp(this)
        // The IP is checked before any dialog opens; a missing IP only shows a toast.
        if (ip == null) {
            Toast.makeText(this, "Set the camera IP in Settings first", Toast.LENGTH_LONG).show()
            return
        }
        val user = WallBackendStore.getCameraUser(this)
        val password = WallBackendStore.getCameraPassword(this)
        showJob("Camera test") { line ->
            CameraConnectionTest.run(this, ip, user, password) { line(stepLine(it)) }
            // The last reported step line ends the dialog.
            null
        }
    }

    /** Runs a long job for [step], its progress and outcome in the step's detail line. */
    private fun runJob(step: Step, first: String, job: suspend ((String) -> Unit) -> String?) {
        // A second tap while the job runs is dropped without feedback.
        if (step.busy) return
        step.busy = true
        step.note = first
        lifecycleScope.launch {
            // The job's return value, or the exception's message, replaces the progress note; a
            // null return clears the note.
            step.note = try {
                withContext(Dispatchers.IO) { job { line -> runOnUiThread { step.note = line } } }
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            // busy is cleared before checkNetwork, which would otherwise return early for the
            // Wi-Fi and internet steps and leave them stale after the job.
            step.busy = false
            checkNetwork()
        }
    }

    private fun askPermissions() {
        // listOfNotNull drops POST_NOTIFICATIONS below API 33; only permissions not yet granted
        // are requested.
        val wanted = listOfNotNull(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,   // the Wi-Fi name (SSID) needs it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // 40 is this request's code; the activity handles no permission result here.
        if (wanted.isNotEmpty()) ActivityCompat.requestPermissions(this, wanted.toTypedArray(), 40)
    }

    /** Registration, then the Wi-Fi and internet steps, which ask the router and the network. */
    private fun checkNetwork() {
        // Enrollment is tried before the busy return below, so it still runs while a router job is
        // working.
        if (!enrolling && !WallBackendStore.isConfigured(this)) {
            enrolling = true
            lifecycleScope.launch {
                val r = WallBackendStore.selfEnrollIfNeeded(this@MainActivity, displayNameFor())
                // Any result other than Failed clears enrollError, which removes the reason from
                // the server step.
                enrollError = (r as? WallBackendStore.EnrollResult.Failed)?.message
                enrolling = false
            }
        }
        // A router job is changing the router: no logins beside it.
        if (wifiStep.busy || internetStep.busy) return
        lifecycleScope.launch {
            val ctx = this@MainActivity
            val onWifi = HotspotSetup.onWifi(ctx)
            val state = withContext(Dispatchers.IO) { wifiState(ctx) }
            val ssid = HotspotSetup.currentSsid(ctx)
            // Only the Classroom state earns the Wi-Fi badge's check mark.
            wifiStep.show(state is TendaRouter.WifiState.Classroom, when (state) {
                is TendaRouter.WifiState.Classroom -> "On the classroom router" + (ssid?.let { " (\"$it\")" } ?: "")
                is TendaRouter.WifiState.NewRouter -> "On a new router (\"${state.ssid}\"): set it up"
                is TendaRouter.WifiState.Other ->
                    if (state.ssid == null) "Not on Wi-Fi: join the classroom router's Wi-Fi"
                    else "On \"${state.ssid}\", not the classroom router"
            }, null)
            wifiStep.action.isVisible = state is TendaRouter.WifiState.NewRouter
            val internet = HotspotSetup.hasInternet()
            // The router is queried only on Wi-Fi; otherwise the line reads "Not on Wi-Fi".
            val router = if (onWifi) withContext(Dispatchers.IO) { TendaRouter.status(ctx) } else "Not on Wi-Fi"
            addressWarning = if (onWifi) TendaRouter.addressWarning(ctx) else null
            internetStep.action.text = if (addressWarning != null) "Undo hotspot clash" else "Scan hotspot QR"
            // The internet step is ok only when the internet is reachable and there is no address
            // warning; the saved hotspot is its detail line.
            internetStep.show(internet && addressWarning == null,
                (if (internet) "Internet: reachable" else "Internet: not reachable") + "\n" + router,
                HotspotSetup.load(ctx)?.let { "Saved hotspot: ${HotspotSetup.describe(it)}" })
        }
    }

    private fun refresh() {
        startButton.text = if (RecordingService.isRunning) "Stop" else "Start"
        val error = RecordingService.errorText
        // A blank status is dropped; with no status and no error the line reads "Not recording".
        statusText.text = listOfNotNull(RecordingService.statusText.ifBlank { null }, error)
            .joinToString("\n").ifEmpty { "Not recording" }
        statusText.setTextColor(ContextCompat.getColor(this,
            if (error != null) R.color.danger else R.color.on_surface))
        uploadStatus.text = uploadLine(SegmentUploader.status)
        linkStatus.text = "Server link: ${ServerLink.status.headline}"
        if (!updateRunning) {
            versionStatus.text = "Version ${BuildConfig.VERSION_NAME}" +
                (UpdateChecker.lastResult(this)?.let { " · $it" } ?: "")
        }
        val ip = WallBackendStore.getCameraIp(this)
        // The camera step counts as ok whenever an IP is set, without testing the camera.
        cameraStep.show(ip != null,
            if (ip == null) "No camera IP set: open Settings"
            else "Camera at $ip" + if (CameraProvisioner.running) " · setting up…" else "",
            CameraProvisioner.lastSummary(this))
        val enrolled = WallBackendStore.isConfigured(this)
        serverStep.show(enrolled,
            if (enrolled) "Registered as ${WallBackendStore.getDeviceId(this)}"
            else "Not registered yet" + (enrollError?.let { ": $it" } ?: ""),
            ServerLink.status.detail)
        refreshPreview()
    }

    private fun uploadLine(s: SegmentUploader.Status): String {
        val line = when {
            // totalBytes > 0 keeps the division from failing by zero. Example: 5_242_880 of
            // 20_971_520 bytes sent gives "Uploading 25% of 20.0 MB".
            s.sendingName != null && s.totalBytes > 0 ->
                "Uploading ${s.sentBytes * 100 / s.totalBytes}% of ${mb(s.totalBytes)} " +
                    "(${mb(s.bytesPerSec.toLong())}/s) · ${s.queuedCount} waiting"
            s.queuedCount > 0 -> "${s.queuedCount} segment(s) waiting to upload (${mb(s.queuedBytes)})" +
                if (s.online) "" else " · offline"
            else -> "Uploads: nothing waiting"
        }
        // The last upload error, if any, goes on its own line below whichever case applied.
        return line + (s.lastError?.let { "\n$it" } ?: "")
    }

    /**
     * Divides by 2^20; e.g. 1_572_864 bytes gives "1.5 MB", with Locale.US keeping the decimal
     * point a dot.
     */
    private fun mb(bytes: Long) = "%.1f MB".format(Locale.US, bytes / 1_048_576.0)

    /** The tablet camera's preview while it records; otherwise, with the IP camera chosen,
     *  the camera's preview stream. */
    private fun refreshPreview() {
        val local = RecordingService.previewSupported
        // Attach and detach run only when previewSupported changes, not every second.
        if (local != previewAttached) {
            RecordingService.instance?.let { if (local) it.attachPreview(cameraPreview) else it.detachPreview() }
            previewAttached = local
        }
        // The RTSP preview is used only when the tablet preview isn't available and Settings chose
        // the IP camera.
        val cctv = !local && useCctv()
        val url = if (cctv) WallBackendStore.getRtspPreviewUrl(this) else null
        // A changed URL rebuilds the player; a null URL only releases it.
        if (url != cctvUrl) playCctv(url)
        cameraPreview.isVisible = !cctv
        cctvBadge.isVisible = cctv
        cctvPreview.isVisible = cctvPlayer != null && !cctvFailed
        // The placeholder covers the IP camera view whenever the player is missing or has failed,
        // showing why.
        ipCameraPlaceholder.isVisible = cctv && !cctvPreview.isVisible
    }

    /** Plays [url] muted in cctvPreview over RTSP (TCP), as IpCameraSource plays the camera. */
    private fun playCctv(url: String?) {
        // The view drops the player before it is released.
        cctvPreview.player = null
        cctvPlayer?.release()
        cctvPlayer = null
        cctvUrl = url
        cctvFailed = false
        // The default text, shown when there is no URL; a player error replaces it.
        ipCameraPlaceholder.text = "IP camera: no camera IP set (Settings)"
        if (url == null) return
        val player = ExoPlayer.Builder(this).build()
        player.volume = 0f
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                cctvFailed = true
                ipCameraPlaceholder.text = "IP camera preview unavailable: ${error.cause?.message ?: error.message}"
            }
        })
        // RTP is forced over TCP instead of UDP.
        player.setMediaSource(RtspMediaSource.Factory()
            .setForceUseRtpTcp(true)
            .createMediaSource(MediaItem.fromUri(Uri.parse(url))))
        player.prepare()
        player.playWhenReady = true
        cctvPreview.player = player
        cctvPlayer = player
    }

    companion object {
        /**
         * SettingsDialog opens this same preferences file to store KEY_USE_CCTV.
         */
        internal const val PREFS = "lecture_prefs"
        internal const val KEY_SCHOOL_NAME = "school_name"
        /** The camera source chosen in Settings: the IP camera (true) or the tablet camera. */
        internal const val KEY_USE_CCTV = "use_cctv"
    }
}
