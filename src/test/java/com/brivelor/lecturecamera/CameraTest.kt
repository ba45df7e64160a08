/*
 * Robolectric tests of the camera code against a camera stub. The stub accepts user "admin" with
 * PASS and serves each settings page from its pages map, which provisioning rewrites. Each test
 * saves the camera address and login through WallBackendStore, then drives one feature. The
 * features are the stepwise connection test, provisioning, camera and tablet mic clips read as
 * ADTS AAC, digest authentication and the XML section helpers.
 */
package com.brivelor.lecturecamera

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.HikvisionCameraStub
import stubs.TabletHardware
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    companion object {
        private const val PASS = "Class-Cam-7"
        private const val SUB = "/ISAPI/Streaming/channels/102"
        private lateinit var camera: HikvisionCameraStub

        @BeforeClass @JvmStatic fun up() { camera = HikvisionCameraStub("admin", PASS).start() }
        @AfterClass @JvmStatic fun down() = camera.stop()
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun settings(pass: String) {
        WallBackendStore.saveCameraIp(ctx, "127.0.0.2")
        WallBackendStore.saveCameraLogin(ctx, "admin", pass)
    }

    private fun connectionTest(): List<String> = ArrayList<String>().also { steps ->
        runBlocking {
            CameraConnectionTest.run(ctx, WallBackendStore.getCameraIp(ctx)!!, WallBackendStore.getCameraUser(ctx),
                WallBackendStore.getCameraPassword(ctx)) { steps += it.title }
        }
    }

    @Test fun connectionTestShowsEachStep() {
        settings("wrong")
        // The first step is skipped unchecked. A wrong password stops at "Login rejected", while
        // the right one goes on to "Stream found".
        assertEquals(listOf("Camera reachable", "Login rejected"), connectionTest().drop(1))
        settings(PASS)
        assertEquals(listOf("Camera reachable", "Login OK", "Stream found"), connectionTest().drop(1))
    }

    @Test fun provisioningChangesWhatDiffersAndLeavesRejectedLoginAlone() { runBlocking {
        settings("wrong")
        assertTrue(CameraProvisioner.provision(ctx)!!.summary.contains("rejected the login"))
        // A login that was already rejected is not tried again, so null comes back until the saved
        // login changes.
        assertNull(CameraProvisioner.provision(ctx))   // same login: not retried
        settings(PASS)
        val r = CameraProvisioner.provision(ctx)!!
        // The stub's main stream starts 1920 wide, and provisioning writes 2560 into channel 101's
        // page. A forced second run finds nothing to change and keeps that as the last summary.
        assertTrue(r.summary, r.ok && "main stream 2560 wide (was 1920)" in r.changes)
        assertTrue(camera.pages["/ISAPI/Streaming/channels/101"]!!.contains("<videoResolutionWidth>2560<"))
        assertTrue(CameraProvisioner.provision(ctx, force = true)!!.summary.contains("already correct"))
        assertTrue(CameraProvisioner.lastSummary(ctx)!!.contains("already correct"))
    } }

    @Test fun cameraMicClipIsAdtsAndChannel102IsRestored() { runBlocking {
        settings(PASS)
        val before = camera.pages[SUB]
        val clip = MicTest.recordCamera(ctx, 2) {}
        // Whatever recording from the camera changes on channel 102 is put back exactly.
        assertEquals(before, camera.pages[SUB])
        val b = clip.readBytes()
        var pos = 0
        var frames = 0
        while (pos < b.size) {   // every frame starts with an ADTS sync word and its length leads to the next
            assertTrue(b[pos] == 0xFF.toByte() && (b[pos + 1].toInt() and 0xF6) == 0xF0)
            // The 13-bit frame length is the low 2 bits of byte 3, then byte 4, then the top 3
            // bits of byte 5. For example, bytes 0x00, 0x10, 0xE0 give 0 + 128 + 7 = 135.
            pos += ((b[pos + 3].toInt() and 3) shl 11) or ((b[pos + 4].toInt() and 0xFF) shl 3) or
                ((b[pos + 5].toInt() and 0xFF) shr 5)
            frames++
        }
        assertTrue(frames > 5 && pos == b.size)
        assertEquals(clip, MicTest.clips(ctx).first().file)
    } }

    @Test fun tabletMicClipUsesTheLectureCapture() { runBlocking {
        // Robolectric's AudioRecord reads silence, passed through by the tablet's encoder stand-in.
        TabletHardware.addAacCodecs()
        val clip = MicTest.recordTablet(ctx, 1) {}
        assertTrue(clip.name, clip.name.startsWith("tab_") && clip.name.endsWith("_AAC_48kHz.aac"))
        // 0xF1 as the second header byte means the end of the ADTS sync, MPEG-4 ID, layer 0 and no
        // CRC.
        assertEquals(0xF1, clip.readBytes()[1].toInt() and 0xFF)
    } }

    @Test fun digestAnswersTheChallenge() {
        fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        val ch = "realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\""
        // RFC 2069 form (no qop)
        assertTrue(CameraProvisioner.digest("Digest $ch", "Mufasa", "CircleOfLife", "GET", "/dir/index.html")
            .contains("response=\"1949323746fe6a43ef61f9606e7febea\""))
        // With qop offered as "auth,auth-int", the header must pick auth, count nc as 00000001 and
        // add its own cnonce. The test reads that cnonce back to recompute
        // md5(HA1:nonce:nc:cnonce:auth:HA2).
        val a = CameraProvisioner.digest("Digest qop=\"auth,auth-int\", $ch", "Mufasa", "Circle Of Life", "GET", "/dir/index.html")
        val cnonce = Regex("cnonce=\"(\\w+)\"").find(a)!!.groupValues[1]
        val ha1 = md5("Mufasa:testrealm@host.com:Circle Of Life")
        val expected = md5("$ha1:dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:$cnonce:auth:${md5("GET:/dir/index.html")}")
        assertTrue(a, a.contains("qop=auth, nc=00000001") && a.contains("response=\"$expected\""))
    }

    @Test fun xmlPatchTouchesOnlyTheNamedSection() {
        val xml = "<C><Video><enabled>false</enabled></Video><Audio version=\"2\"><enabled>false</enabled></Audio></C>"
        // Only the enabled flag inside Audio changes, even though Video has one too and Audio's
        // tag carries an attribute. A missing section leaves the XML as it is and reads as null.
        assertEquals(xml.replace("<enabled>false</enabled></Audio>", "<enabled>true</enabled></Audio>"),
            CameraProvisioner.setIn(xml, "Audio", "enabled", "true"))
        assertEquals(xml, CameraProvisioner.setIn(xml, "SmartCodec", "enabled", "true"))
        assertNull(CameraProvisioner.valueIn(xml, "SmartCodec", "enabled"))
    }
}
