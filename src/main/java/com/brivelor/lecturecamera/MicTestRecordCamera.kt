/*
 * Records a short clip from the camera's microphone for a mic test by changing the camera's ISAPI
 * audio settings over HTTP for a while. It refuses to run during a lecture recording. It then
 * reads the channel 102 stream XML and the two-way audio XML, switches AAC audio on, captures
 * frames through CameraAudioCapture for the requested seconds, and writes them to an ADTS file.
 * The original XML is saved before any change and PUT back afterwards, whether or not capture
 * succeeded, and then any capture error is rethrown.
 */
package com.brivelor.lecturecamera

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

internal suspend fun recordCamera(
    context: Context,
    onStatus: (String) -> Unit,
    seconds: Int
): File = withContext(Dispatchers.IO) {
    if (RecordingService.isRunning) throw IllegalStateException(
        "Stop the lecture first — camera settings are never changed while recording."
    )
    val camIp = WallBackendStore.getCameraIp(context)
        ?: throw IllegalStateException("No camera IP saved in Settings.")
    val user = WallBackendStore.getCameraUser(context)
    val pass = WallBackendStore.getCameraPassword(context)

    onStatus("Reading the camera's audio settings…")
    val gs = CameraProvisioner.request(camIp, user, pass, "GET", "/ISAPI/Streaming/channels/102", null)
    if (gs.code == 401 || gs.code == 403) throw IllegalStateException(
        "The camera rejected the login — fix it in Settings (not retrying, so the camera doesn't lock)."
    )
    if (gs.code !in 200..299) throw IllegalStateException("Couldn't read camera settings (HTTP ${gs.code}).")
    val ga = CameraProvisioner.request(camIp, user, pass, "GET", "/ISAPI/System/TwoWayAudio/channels/1", null)
    val origStream = gs.body
    // If two-way audio can't be read, origTwoWay stays null, so that setting is neither changed
    // nor restored.
    val origTwoWay: String? = if (ga.code in 200..299) ga.body else null

    val xmlType = "application/xml; charset=UTF-8".toMediaType()
    var restoreError: Throwable? = null
    var out: File? = null

    try {
        onStatus("Switching on the camera's microphone (preview stream only)…")
        // Two-way audio is rewritten only when its compression is not already AAC, and only the
        // first audioCompressionType element is replaced.
        if (origTwoWay != null &&
            CameraProvisioner.tag(origTwoWay, "audioCompressionType") != "AAC"
        ) {
            val fixed = origTwoWay.replaceFirst(
                Regex("<audioCompressionType>[^<]*</audioCompressionType>"),
                "<audioCompressionType>AAC</audioCompressionType>"
            )
            CameraProvisioner.request(
                camIp, user, pass, "PUT", "/ISAPI/System/TwoWayAudio/channels/1", fixed.toRequestBody(xmlType)
            )
        }
        val body = origStream
            .let { CameraProvisioner.setIn(it, "Audio", "enabled", "true") }
            .let { CameraProvisioner.setIn(it, "Audio", "audioCompressionType", "AAC") }
        val put = CameraProvisioner.request(
            camIp, user, pass, "PUT", "/ISAPI/Streaming/channels/102", body.toRequestBody(xmlType)
        )
        if (put.code !in 200..299) throw IllegalStateException("The camera refused to switch audio on (HTTP ${put.code}).")
        delay(2500)

        onStatus("Connecting to the camera's audio…")
        var error: String? = null
        // The callback stores the capture's error text. The countdown checks it once per second,
        // so a failure ends recording within about a second.
        val cap = CameraAudioCapture(camIp, user, pass) { error = it }
        cap.start()

        // A failed countdown stops the capture before the error is passed on
        try {
            // For example, seconds = 5 shows 5, 4, 3, 2, 1 over about 5 s. With zero or fewer, the
            // loop is skipped, the capture stops at once, and the frame check below decides the
            // outcome.
            for (left in seconds downTo 1) {
                error?.let { throw IllegalStateException(it) }
                onStatus("Recording from the camera microphone… ${left} s")
                delay(1000)
            }
        } catch (t: Throwable) {
            cap.stop()
            throw t
        }
        cap.stop()

        val fmt = cap.format
        // The full Long range is passed as bounds, so no frame is excluded by them.
        val frames = cap.frames(Long.MIN_VALUE, Long.MAX_VALUE)
        if (fmt == null || frames.isEmpty()) throw IllegalStateException(
            error ?: "No sound arrived from the camera in $seconds s."
        )
        // The rate is integer-divided, so 48000 gives "48kHz" and 44100 gives "44kHz".
        val f = File(MicTest.dir(context), "cam_${MicTest.stamp()}_AAC_${fmt.rate / 1000}kHz.aac")
        MicTest.writeAdts(f, fmt, frames)
        out = f
    } catch (t: Throwable) {
        // Every failure is caught, including coroutine cancellation, so the settings are still
        // restored below before the failure is rethrown.
        restoreError = t
    }

    // Always put the camera's settings back; failures while restoring are only logged
    onStatus("Putting the camera's settings back…")
    runCatching {
        CameraProvisioner.request(
            camIp, user, pass, "PUT", "/ISAPI/Streaming/channels/102",
            origStream.toRequestBody(xmlType)
        )
    }.onFailure { Log.w("MicTest", "restoring channel 102 failed: ${it.message}") }
    if (origTwoWay != null) runCatching {
        CameraProvisioner.request(
            camIp, user, pass, "PUT", "/ISAPI/System/TwoWayAudio/channels/1", origTwoWay.toRequestBody(xmlType)
        )
    }.onFailure { Log.w("MicTest", "restoring two-way audio failed: ${it.message}") }

    // An error from the recording phase takes precedence over the result.
    restoreError?.let { throw it }
    // Reaching here without an error means the try block ran through to out = f, so out is
    // non-null.
    out!!
}
