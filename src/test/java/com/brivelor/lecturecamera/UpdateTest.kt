package com.brivelor.lecturecamera

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.util.Collections
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.WallBackendStub

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        private val downloads: File = Files.createTempDirectory("downloads").toFile()
        private lateinit var backend: WallBackendStub
        @BeforeClass @JvmStatic fun up() { backend = WallBackendStub(Files.createTempDirectory("wall").toFile(), downloads).start() }
        @AfterClass @JvmStatic fun down() = backend.stop()
    }

    private val ctx = RuntimeEnvironment.getApplication()
    private val apk = File(downloads, "kii-lecture-camera.apk")
    private val installer get() = ctx.packageManager.packageInstaller

    @Before fun enrolled() {
        WallBackendStore.save(ctx, BuildConfig.WALL_BACKEND_URL, "dev-1", "token")
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
    }

    /** Runs a check the way the app does (IO, with a hop to the main thread), returning what it reported. */
    private fun check(): List<String> {
        val seen = Collections.synchronizedList(ArrayList<String>())
        val job = CoroutineScope(Dispatchers.IO).async { UpdateChecker.checkAndInstall(ctx) { seen += it } }
        until("check") { job.isCompleted }
        return seen
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what (${UpdateChecker.lastResult(ctx)})" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    private fun texts(v: View): List<TextView> = (v as? TextView)?.let { listOf(it) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    @Test fun newerVerifiedApkIsInstalledFromTheStartCheck() {
        apk.writeBytes(Random(7).nextBytes(300_000))
        backend.publish(45, "1.22")
        Robolectric.buildActivity(MainActivity::class.java).setup()   // the check runs on start when due
        // handed over: a session exists and the downloaded file is gone
        until("installer session") { installer.allSessions.isNotEmpty() && !File(ctx.cacheDir, "update-45.apk").exists() }
        val session = installer.allSessions.single()
        assertEquals(ctx.packageName, session.appPackageName)
        // the installer stand-in reports the outcome through the app's PendingIntent
        until("installed") { UpdateChecker.lastResult(ctx) == "Update installed" }
        assertTrue(ctx.cacheDir.listFiles().orEmpty().none { it.name.endsWith(".apk") })
    }

    @Test fun settingsCheckWithWrongSha256FailsAndLeavesNoFile() {
        apk.writeBytes(ByteArray(300_000))
        backend.publish(44, "1.21")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("start check") { UpdateChecker.lastResult(ctx) == "Up to date (version 1.21)" }   // version rule: 44 is not newer
        backend.publish(46, "1.23")
        apk.writeBytes(ByteArray(300_000) { 1 })   // same size, other bytes than published
        activity.findViewById<View>(R.id.settingsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        texts(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text == "Check for update" }.performClick()
        val version = activity.findViewById<TextView>(R.id.versionStatus)!!
        until("failure shown") { version.text.startsWith("Version 1.21 · Update download failed: SHA-256 mismatch") }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.text == "Update failed" })
        assertFalse(File(ctx.cacheDir, "update-46.apk").exists())
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test fun withoutInstallPermissionTheSystemSettingOpens() {
        apk.writeBytes(ByteArray(1000))
        backend.publish(45, "1.22")
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        assertTrue(check().single().contains("allow this app to install updates"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx).nextStartedActivity.action)
        assertTrue(installer.allSessions.isEmpty())
    }
}
