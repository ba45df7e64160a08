/*
 * Robolectric tests of enrollment and the segment uploader, run against a WallBackendStub. The
 * stub is started once for the class, so its devices, sessions and segments build up across the
 * tests. Each test first sets ANDROID_ID, and the stub files the tablet as "tablet-1". The long
 * uploader test follows one session through the pending dialog, sending, session and token
 * recovery, low-space dropping and a RecordingService flush. Background work is awaited with
 * until().
 */
package com.brivelor.lecturecamera

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brivelor.lecturecamera.SegmentUploader.PendingState
import com.brivelor.lecturecamera.WallBackendStore.EnrollResult
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.WallBackendStub

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    companion object {
        private lateinit var backend: WallBackendStub
        @BeforeClass @JvmStatic fun up() { backend = WallBackendStub(Files.createTempDirectory("wall").toFile()).start() }
        @AfterClass @JvmStatic fun down() = backend.stop()
    }

    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun tablet() { Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "tablet-1") }

    /**
     * Polls for up to 20 s. Each round idles the main looper so posted callbacks such as onDrained
     * and toasts run, then sleeps 20 ms to let worker threads progress. A timeout fails with the
     * uploader's status in the message.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what (${SegmentUploader.status})" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /**
     * Writes a 3000-byte pending segment named for session "lec.a", sequence seq and start
     * startMs, which are the values the dialog and stub report later. Byte i is i*seq, so the
     * contents differ by seq.
     */
    private fun segment(seq: Int, startMs: Long) =
        File(SegmentUploader.pendingDir(ctx), "lec.a.$seq.$startMs.60000.mp4").apply { writeBytes(ByteArray(3000) { (it * seq).toByte() }) }

    /**
     * Uses the same block count for total, free and available space, at 4096 bytes a block. 8 GiB
     * gives 2,097,152 blocks; 40,000 bytes rounds down to 9 blocks, which is 36,864 bytes.
     */
    private fun freeSpace(bytes: Long) = ShadowStatFs.registerStats(ctx.filesDir, (bytes / 4096).toInt(), (bytes / 4096).toInt(), (bytes / 4096).toInt())

    @Test fun registersOnStartAndReEnrollsFromSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("registered") { WallBackendStore.isConfigured(ctx) }
        val device = backend.device("tablet-1")!!
        assertEquals(activity.displayNameFor(), device.displayName)
        assertEquals(BuildConfig.WALL_BACKEND_URL, WallBackendStore.getBaseUrl(ctx))
        val oldToken = WallBackendStore.getToken(ctx)
        activity.findViewById<View>(R.id.settingsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        texts(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text == "Re-enroll" }.performClick()
        until("toast") { ShadowToast.getTextOfLatestToast() == "Re-enrolled as ${device.id}" }
        assertNotEquals(oldToken, WallBackendStore.getToken(ctx))
        assertEquals(device.token, WallBackendStore.getToken(ctx))   // the old token no longer works
        runBlocking {
            // Once configured, self-enroll returns the AlreadyConfigured object itself, checked by
            // identity. forceEnroll still asks the server, which refuses an empty display name.
            assertSame(EnrollResult.AlreadyConfigured, WallBackendStore.selfEnrollIfNeeded(ctx, "x"))
            // the server's own reason reaches the caller
            assertEquals("hardware_id and display_name are required", (WallBackendStore.forceEnroll(ctx, "") as EnrollResult.Failed).message)
        }
    }

    @Test fun cameraIpRule() {
        // Blanks are trimmed, and a blank entry gives "" rather than null. Addresses ending in
        // .255 or .0, with three parts, with an octet over 255 or with letters give null.
        assertEquals("127.0.0.2", WallBackendStore.normalizeCameraIp(" 127.0.0.2 "))
        assertEquals("", WallBackendStore.normalizeCameraIp(" "))
        listOf("10.0.0.255", "10.0.0.0", "1.2.3", "256.1.1.1", "a.b.c.d").forEach { assertNull(it, WallBackendStore.normalizeCameraIp(it)) }
    }

    /** The pending list, "Send now", uploads and their recoveries, low space, flush. */
    @Test fun pendingSegmentsAreListedSentAndRecovered() { runBlocking {
        WallBackendStore.selfEnrollIfNeeded(ctx, "Hill School (Android, robo)")
        freeSpace(8L shl 30)
        SegmentUploader.start(ctx)
        // Waits for two drain callbacks in turn, so nothing left over from earlier tests is still
        // in flight.
        repeat(2) { var done = false; SegmentUploader.onDrained { done = true }; until("idle") { done } }
        val t0 = System.currentTimeMillis() - 300_000
        // The segments start five minutes back and one minute apart. The newer file is written
        // first, so the order checked below does not follow which file was written last.
        val second = segment(1, t0 + 60_000); val first = segment(0, t0)
        // A tmp_ file is listed as UNFINISHED but not sent. "notes.mp4" lacks the segment name
        // form and is neither listed nor sent.
        val unfinished = File(first.parentFile, "tmp_lec.a_2.mp4").apply { writeBytes(ByteArray(10)) }
        val stray = File(first.parentFile, "notes.mp4").apply { writeBytes(ByteArray(10)) }

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.Theme_LectureCamera) }.setup().get()
        PendingSegmentsDialog.show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = findList(dialog.window!!.decorView)!!
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it) as SegmentUploader.PendingInfo }
        // Unfinished files come first, then waiting segments newest first. The oldest row reads
        // "send #1" because it goes out first, and the player titles seq 0 as Segment 1.
        assertEquals(listOf(unfinished, second, first), rows.map { it.file })
        assertEquals(listOf(PendingState.UNFINISHED, PendingState.WAITING, PendingState.WAITING), rows.map { it.state })
        assertEquals("lec.a", rows[2].sessionId)
        assertTrue((list.adapter.getView(2, null, list) as TextView).text.contains("send #1"))
        list.performItemClick(null, 2, 0)   // play the oldest
        shadowOf(Looper.getMainLooper()).idle()
        val player = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(player.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.startsWith("Segment 1 · "))
        player.dismiss()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()   // "Send now"

        until("sent") { backend.segments().size == 2 }
        assertEquals(listOf(0, 1), backend.segments().map { it.sequence })   // oldest first
        // Files are removed only after the stub answers 2xx, so deletion is polled separately from
        // arrival.
        until("deleted after the 2xx") { !first.exists() && !second.exists() }
        assertTrue(unfinished.exists() && stray.exists())

        backend.forgetSessions()   // the server lost the session: it is created again once
        // With the sessions forgotten, this seq 3 upload makes the uploader create "lec.a" again,
        // which is why it is listed twice.
        SegmentUploader.segmentRecorded(ctx, segment(3, t0 + 180_000), t0 + 180_000)
        until("re-created") { backend.segments().size == 3 }
        assertEquals(listOf("lec.a", "lec.a"), backend.sessionsCreated())

        // Keeps the same URL and device id but stores a token the stub does not know, so the next
        // upload has to re-register.
        WallBackendStore.save(ctx, WallBackendStore.getBaseUrl(ctx)!!, WallBackendStore.getDeviceId(ctx)!!, "stale")
        SegmentUploader.segmentRecorded(ctx, segment(4, t0 + 240_000), t0 + 240_000)
        until("re-registered") { backend.segments().size == 4 }
        assertEquals(backend.device("tablet-1")!!.token, WallBackendStore.getToken(ctx))

        var idle = false; SegmentUploader.onDrained { idle = true }; until("idle") { idle }
        backend.answering = false   // offline, so the old one is still unsent when space runs low
        freeSpace(40_000)   // low space: the oldest unsent segment goes, the new one stays
        // old (seq 5) is written but not reported. Reporting new (seq 6) runs the space check,
        // which deletes the oldest unsent file and counts it as dropped today.
        val old = segment(5, t0 + 250_000); val new = segment(6, t0 + 260_000)
        SegmentUploader.segmentRecorded(ctx, new, t0 + 260_000)
        assertFalse(old.exists())
        assertEquals(1, SegmentUploader.dayStats(ctx).sumOf { it.dropped })
        backend.answering = true
        SegmentUploader.wakeUp()
        until("new one sent") { backend.segments().last().sequence == 6 }

        // flush: the service stays until the queue drains
        segment(7, t0 + 270_000)
        RecordingService.flush(ctx)
        // flush only sends a start intent. The test builds the service from that intent, delivers
        // it and waits for stopSelf; by then seq 7, which was never reported, must be the last
        // upload.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1).get()
        until("service stopped") { shadowOf(service).isStoppedBySelf }
        assertEquals(7, backend.segments().last().sequence)
    } }

    private fun findList(v: View): ListView? = v as? ListView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    /**
     * Collects every TextView under v, depth-first. Buttons are TextViews, so the "Re-enroll"
     * entry is found this way.
     */
    private fun texts(v: View): List<TextView> = (v as? TextView)?.let { listOf(it) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
}
