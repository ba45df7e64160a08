// STAND-IN for parts of the tablet that Robolectric lacks on the JVM; not the platform itself.
// Its video encoder behind MediaRecorder, its AAC encoder behind MediaCodec, and the system
// installer's report on a committed update. The run (DeviceRun) and the tests use them; the
// shadows are registered in robolectric.properties.
package stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.SystemClock
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** MediaRecorder's video encoder: when a recording stops, its output file holds a plain video
 *  track as long as the recording ran (placeholder bytes, not H.264), which MediaExtractor reads. */
@Implements(MediaRecorder::class)
class VideoEncoderShadow : ShadowMediaRecorder() {
    private var startedMs = 0L

    @Implementation
    override fun start() {
        super.start()
        startedMs = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        outputPath?.let { TabletHardware.writeVideoTrack(File(it), (SystemClock.elapsedRealtime() - startedMs) * 1000, videoWidth, videoHeight) }
    }
}

/** The system installer: a committed session is taken as installed (nothing is installed here),
 *  and the outcome goes to the app's status receiver with its extras, as the system reports it. */
@Implements(PackageInstaller.Session::class)
class InstallerSessionShadow : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, ReflectionHelpers.getField<Int>(this, "sessionId"))
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
    }
}

/** What the tablet's encoders do, for the shadows, the run and the tests. */
object TabletHardware {
    /** Bytes the encoder writes per second of video. */
    const val BYTES_PER_SECOND = 16_384L

    fun videoBytes(durationUs: Long) = (durationUs * BYTES_PER_SECOND / 1_000_000).toInt()

    /** Writes [file] as one video track of [durationUs] and lets MediaExtractor read it. */
    fun writeVideoTrack(file: File, durationUs: Long, width: Int, height: Int) {
        val data = ByteArray(videoBytes(durationUs)) { (it % 251).toByte() }
        file.writeBytes(data)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
                .apply { setLong(MediaFormat.KEY_DURATION, durationUs) }, data)
    }

    /** The tablet's AAC encoder: passes the microphone's samples through and gives the AAC-LC
     *  config (csd-0) for the rate and channels it is configured with. */
    fun addAacEncoder() = ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
        ShadowMediaCodec.CodecConfig(8192, 8192, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                val rate = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
                    .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(((2 shl 3) or (rate shr 1)).toByte(),
                    (((rate and 1) shl 7) or (channels shl 3)).toByte())))
            }
        }))
}
