/*
 * Robolectric tests of lecture recording with a backend stub and a camera stub, both started once
 * per class. The camera stub's channel 102 page is edited to AAC with audio enabled. Service
 * starts and stops go through intents that Robolectric captures and the test delivers with
 * onStartCommand. until() then idles the main looper while recording threads run. Smaller checks
 * cover AudioCapture's rolling window and SegmentAudioMerger on a fake microphone.
 */
package com.brivelor.lecturecamera

import android.Manifest
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import stubs.HikvisionCameraStub
import stubs.TabletHardware
import stubs.WallBackendStub

// The uploader is a process-wide object: the one recording test that uploads runs first.
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RecordingTest {
    companion object {
        private const val SUB = "/ISAPI/Streaming/channels/102"
        private lateinit var backend: WallBackendStub
        private lateinit var camera: HikvisionCameraStub
        @BeforeClass @JvmStatic fun up() {
            backend = WallBackendStub(Files.createTempDirectory("wall").toFile()).start()
            camera = HikvisionCameraStub("admin", "cam-pass").start()
            // The edits match the page's exact text; where it differs, replace() leaves the page
            // unchanged.
            camera.pages[SUB] = camera.pages[SUB]!!.replace("G.711ulaw", "AAC")
                .replace("<Audio>\n<enabled>false", "<Audio>\n<enabled>true")
        }
        @AfterClass @JvmStatic fun down() { backend.stop(); camera.stop() }
    }

    private val ctx = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    /**
     * A microphone fed only by put(): loop() does nothing, and each put adds an 8-byte frame
     * stamped tUs microseconds.
     */
    private class Mic : AudioCapture({}) {
        override val label = "test mic"
        override fun loop() {}
        init { format = AacFormat(48_000, 1, byteArrayOf(0x11, 0x88.toByte())) }
        fun put(tUs: Long) = add(AacFrame(tUs, ByteArray(8)))
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what (${RecordingService.statusText} / ${RecordingService.errorText})" }
            main.idle(); Thread.sleep(20)
        }
    }

    /**
     * Enrolls as "tablet-rec" with camera and mic permission and saves the camera settings. It
     * then builds the service from the captured start intent and delivers that intent as startId
     * 1.
     */
    private fun startService(cameraIp: String, useCctv: Boolean): RecordingService {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "tablet-rec")
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        runBlocking { WallBackendStore.selfEnrollIfNeeded(ctx, "Test school") }
        WallBackendStore.saveCameraIp(ctx, cameraIp)
        WallBackendStore.saveCameraLogin(ctx, "admin", "cam-pass")
        RecordingService.start(ctx, "Test school", useCctv)
        // Started without idling the main looper, so the camera check has not run yet.
        val start = shadowOf(ctx).nextStartedService
        return Robolectric.buildService(RecordingService::class.java, start).create().get()
            .apply { onStartCommand(start, 0, 1) }
    }

    /**
     * Polls the status until it reads "Recording lecture". With twice, a second Start goes in
     * first as startId 2.
     */
    private fun startRecording(cameraIp: String, useCctv: Boolean, twice: Boolean = false): RecordingService {
        val service = startService(cameraIp, useCctv)
        // A second Start while the camera is still being checked.
        if (twice) {
            RecordingService.start(ctx, "Test school", useCctv)
            service.onStartCommand(shadowOf(ctx).nextStartedService, 0, 2)
        }
        until("recording") { RecordingService.statusText.startsWith("Recording lecture") }
        return service
    }

    /**
     * The stop intent goes in as startId 2, and the service must then report "Lecture ended" and
     * no longer be running.
     */
    private fun stopRecording(service: RecordingService) {
        RecordingService.stop(ctx)
        service.onStartCommand(shadowOf(ctx).nextStartedService, 0, 2)
        until("ended") { RecordingService.statusText.startsWith("Lecture ended") }
        assertTrue(!RecordingService.isRunning)
    }

    @Test fun audioCaptureKeepsOnlyTheLastKeepUs() {
        // The newest frame is at KEEP_US + 10 s, so anything older than 10 s falls out. The frame
        // at 0 goes and the one at 50 s stays.
        val mic = Mic().apply { put(0); put(50_000_000); put(AudioCapture.KEEP_US + 10_000_000) }
        assertEquals(listOf(50_000_000L, AudioCapture.KEEP_US + 10_000_000), mic.frames(0, Long.MAX_VALUE).map { it.tUs })
    }

    @Test fun ipCameraRecordsWithCameraSoundWhileLiveViewIsUnavailable() {
        SoundSource.set(ctx, SoundSource.CAMERA)
        val service = startRecording("127.0.0.2", useCctv = true, twice = true)
        assertEquals("Recording lecture (IP camera)...", RecordingService.statusText)
        // org.webrtc's native library cannot load here: reported, and the recording goes on.
        assertTrue(RecordingService.errorText!!.startsWith("Live view unavailable"))
        // With the IP camera the foreground type is data sync only; the tablet fallback below adds
        // camera and microphone.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.foregroundServiceType)
        until("session announced") { backend.sessionsCreated().isNotEmpty() }
        // This is the session the recording announced; its single uploaded segment is checked
        // below.
        val sid = backend.sessionsCreated().last()
        Thread.sleep(2000)  // camera sound arrives
        main.idleFor(Duration.ofSeconds(60))  // the segment rolls: the encoder writes its 60 s of video
        // The second Start began no second camera source.
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "Camera microphone" && it.isAlive })
        until("segment uploaded") { backend.segments().any { it.sessionId == sid } }
        // The camera's AAC frames were muxed in beside the video.
        assertTrue(backend.segments().single { it.sessionId == sid }.file.length() > TabletHardware.videoBytes(60_000_000))
        stopRecording(service)
    }

    @Test fun mergerKeepsVideoOnlySegmentWhenNoAudioFallsInItsWindow() {
        val video = File(ctx.filesDir, "seg.mp4").also { TabletHardware.writeVideoTrack(it, 60_000_000, 1280, 720) }
        val bytes = video.readBytes()
        val mic = Mic().apply { put(1_000_000); put(80_000_000) }
        // With these arguments, frames at 1 s and 80 s fall outside this 60 s segment's window, so
        // merge returns 0 and leaves the file byte-identical. One more frame at 30 s falls inside,
        // and the count becomes 1.
        assertEquals(0, SegmentAudioMerger.merge(video, mic, 10_000_000, 0))
        assertArrayEquals(bytes, video.readBytes())
        mic.put(30_000_000)
        assertEquals(1, SegmentAudioMerger.merge(video, mic, 10_000_000, 0))
    }

    @Test fun stopDuringCameraCheckStartsNoRecording() {
        val sessions = backend.sessionsCreated().size
        val service = startService("127.0.0.9", useCctv = true)
        RecordingService.stop(ctx)
        service.onStartCommand(shadowOf(ctx).nextStartedService, 0, 2)
        repeat(100) { main.idle(); Thread.sleep(20) }
        assertTrue(!LectureRecorder.isActive)
        assertEquals(sessions, backend.sessionsCreated().size)
    }

    @Test fun unreachableIpCameraFallsBackToTabletCameraAndRollsByCheckIn() {
        // The stub asks for 5 s segments. The first segment still runs 60 s, and only the next
        // roll follows the check-in's 5 s.
        backend.segmentSeconds = 5
        val service = startRecording("127.0.0.9", useCctv = true)
        // The camera check failed, so the tablet camera records and the status says why.
        assertEquals("Recording lecture (local camera)... -- CCTV camera at 127.0.0.9 not reachable, using webcam instead",
            RecordingService.statusText)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
        val sessions = backend.sessionsCreated().size
        until("session announced") { backend.sessionsCreated().size > sessions }
        val recorded = { SegmentUploader.dayStats(ctx).sumOf { it.recorded } }
        main.idleFor(Duration.ofSeconds(60))
        until("first roll") { recorded() == 1 }
        main.idleFor(Duration.ofSeconds(5))
        until("roll by segment_seconds") { recorded() == 2 }
        stopRecording(service)
    }
}
