package com.brivelor.lecturecamera

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * In-app self-updater for sideloaded installs.
 *
 * Fetches the release manifest (`downloads/kii-lecture-camera.json`) from the backend, and if a
 * strictly newer versionCode is published it downloads the APK, verifies its size and SHA-256
 * against that manifest, then installs it through `PackageInstaller` (without user action on
 * API 31+ where the system allows it).
 *
 * The last check's outcome is stored in SharedPreferences (see [lastResult]) and logged under
 * `UpdateChecker`.
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"
    private const val PREFS = "app_update"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val KEY_LAST_RESULT = "last_result"

    const val OPEN_CHECK_DEBOUNCE_MS = 10_000L

    /** Default interval for [isDue]: 6 hours. */
    const val AUTO_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

    data class Release(
        val versionCode: Int,
        val versionName: String,
        val size: Long,
        val sha256: String,
        val url: String,
    )

    /** Download progress sink: fired with (versionName, downloadedBytes, totalBytes). */
    fun interface Progress {
        fun onProgress(versionName: String, downloaded: Long, total: Long)
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(ServerLink.interceptor)
        .build()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Human-readable outcome of the most recent [checkAndInstall]. */
    fun lastResult(context: Context): String? =
        prefs(context).getString(KEY_LAST_RESULT, null)

    /**
     * With no stored check the time reads as 0, so the first call is always due.
     */
    fun isDue(context: Context, intervalMs: Long = AUTO_CHECK_INTERVAL_MS): Boolean =
        System.currentTimeMillis() - prefs(context).getLong(KEY_LAST_CHECK, 0) >= intervalMs

    private fun record(context: Context, msg: String) {
        Log.i(TAG, msg)
        prefs(context).edit().putString(KEY_LAST_RESULT, msg).apply()
    }

    private fun baseUrl(context: Context): String =
        (WallBackendStore.getBaseUrl(context) ?: "https://update-server.example").trimEnd('/')

    /**
     * Full cycle: check, download, verify, install. Returns true if an installer session was
     * handed off (the OS may still ask for confirmation). Progress goes to [onProgress], the
     * outcome also to [onStatus] (same text as [lastResult]). Exceptions are caught and recorded.
     *
     * [context] is used to open the "install unknown apps" settings screen when that permission
     * is missing; the application context is derived internally for everything else.
     */
    suspend fun checkAndInstall(
        context: Context,
        onProgress: Progress? = null,
        onStatus: (String) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // The timestamp is written before the fetch, so a failed or declined check still pushes
        // isDue back by a full interval.
        prefs(app).edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        val release = try {
            fetchRelease(app)
        } catch (e: Exception) {
            record(app, "Update check failed: ${e.message ?: e.javaClass.simpleName}")
            // record() has just stored this text. apply() updates the in-memory preferences at
            // once, so the read is non-null.
            onStatus(lastResult(app)!!)
            return@withContext false
        }
        // Only a versionCode strictly greater than this build's installs. An equal or lower code
        // reports "Up to date", so republishing the same build never reinstalls it.
        if (release.versionCode <= BuildConfig.VERSION_CODE) {
            record(app, "Up to date (version ${BuildConfig.VERSION_NAME})")
            onStatus(lastResult(app)!!)
            return@withContext false
        }
        if (RecordingService.isRunning) {
            // Don't interrupt a running recording; a later check installs it.
            record(app, "Version ${release.versionName} is available -- it will install after this lecture is stopped")
            onStatus(lastResult(app)!!)
            return@withContext false
        }
        // Without the "install unknown apps" permission, the session could not be created.
        if (!app.packageManager.canRequestPackageInstalls()) {
            // One-time permission round-trip: the next check after allowing will install.
            record(app, "Version ${release.versionName} is available -- allow this app to install updates (one-time), then check again")
            onStatus(lastResult(app)!!)
            // Activities are started from the main thread. NEW_TASK is needed because context need
            // not be an Activity.
            withContext(Dispatchers.Main) {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            return@withContext false
        }
        onStatus("Downloading version ${release.versionName}…")
        val apk = try {
            download(app, release, onProgress)
        } catch (e: Exception) {
            record(app, "Update download failed: ${e.message ?: e.javaClass.simpleName}")
            onStatus(lastResult(app)!!)
            return@withContext false
        }
        onStatus("Installing version ${release.versionName}…")
        try {
            install(app, apk)
            record(app, "Installing version ${release.versionName}…")
            true
        } catch (e: Exception) {
            record(app, "Update install failed: ${e.message ?: e.javaClass.simpleName}")
            onStatus(lastResult(app)!!)
            false
        } finally {
            // The APK bytes were copied into the session before commit, so the cache file is
            // dropped whether install() succeeded or threw.
            apk.delete()
        }
    }

    private fun fetchRelease(context: Context): Release {
        val req = Request.Builder()
            .url("${baseUrl(context)}/downloads/kii-lecture-camera.json")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // A missing or empty body makes JSONObject throw. The caller records that as a failed
            // check.
            val j = JSONObject(resp.body?.string() ?: "")
            return Release(
                versionCode = j.getInt("version_code"),
                versionName = j.optString("version_name", j.getInt("version_code").toString()),
                size = j.optLong("size", -1),
                sha256 = j.getString("sha256").lowercase(),
                url = j.optString("url", "/downloads/kii-lecture-camera.apk"),
            )
        }
    }

    private fun download(context: Context, release: Release, onProgress: Progress?): File {
        // A value starting with "http" (https too) is used as given. Anything else is a path
        // appended to the base URL.
        val url = if (release.url.startsWith("http")) release.url else "${baseUrl(context)}${release.url}"
        // The file name is keyed by versionCode. FileOutputStream truncates any leftover from an
        // earlier attempt.
        val out = File(context.cacheDir, "update-${release.versionCode}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val body = resp.body ?: error("empty response")
            // The manifest size wins when positive. Otherwise this is the response's
            // contentLength, which is -1 when the server sends none.
            val total = if (release.size > 0) release.size else body.contentLength()
            var done = 0L
            var lastReport = 0L
            onProgress?.onProgress(release.versionName, 0, total)
            FileOutputStream(out).use { fos ->
                body.byteStream().use { ins ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        fos.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // Reports are throttled to one per 200 ms. Because lastReport starts at 0,
                        // the first chunk always reports.
                        if (now - lastReport >= 200) {
                            lastReport = now
                            onProgress?.onProgress(release.versionName, done, total)
                        }
                    }
                }
            }
            // This final report makes the last value equal the full byte count, even when the
            // throttle skipped the end.
            onProgress?.onProgress(release.versionName, done, total)
        }
        // The hex is lowercase to match the manifest hash, which fetchRelease lowercases.
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        // The size is checked only when the manifest gave one; a missing "size" reads as -1.
        // Either mismatch deletes the file so no partial APK stays in the cache.
        if (release.size > 0 && out.length() != release.size) {
            val got = out.length()
            out.delete()
            error("size mismatch (got $got, expected ${release.size})")
        }
        if (sha != release.sha256) {
            out.delete()
            error("SHA-256 mismatch -- download corrupted or tampered with")
        }
        return out
    }

    private fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(apk.length())
        // setRequireUserAction exists only from API 31. Older devices always get the confirmation
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
            )
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("app.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync makes the written bytes durable before commit hands the session to the
                // system.
                session.fsync(out)
            }
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
            val callback = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, InstallResultReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(callback.intentSender)  // async -- result arrives via InstallResultReceiver
        }
    }

    /**
     * Receives the installer's final status. STATUS_PENDING_USER_ACTION means the session waits
     * for a confirmation, so the confirmation prompt is launched; every outcome is recorded.
     */
    class InstallResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // -999 means the status extra was absent, which lands in the else branch as a failure.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The calling app has to start this confirmation UI itself.
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm != null) {
                        // NEW_TASK is required to start an activity from a receiver context.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        runCatching { context.startActivity(confirm) }.onFailure { e ->
                            record(context, "Update needs confirmation but the prompt couldn't be shown: ${e.message}")
                        }
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> record(context, "Update installed")
                else -> {
                    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    val detail = if (msg != null) ": $msg" else ""
                    record(context, "Update not installed (status $status$detail)")
                }
            }
        }
    }
}
