// STAND-IN for parts of the tablet that Robolectric lacks on the JVM; not the platform itself.
// Its video encoder behind MediaRecorder, its microphone's pace, its AAC encoder behind
// MediaCodec, and the system installer's report on a committed update. The run (DeviceRun) and
// the tests use them; the shadows are registered in robolectric.properties.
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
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

    /** The tablet's microphone: Robolectric's AudioRecord hands out silence at once, a real one as
     *  it is captured, so each read waits until that much 16-bit sound would have been recorded. */
    fun addMicrophone() = ShadowAudioRecord.setSourceProvider { record ->
        val bytesPerSecond = record.sampleRate * record.channelCount * 2L
        var startNs = 0L
        var bytes = 0L
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                if (startNs == 0L) startNs = System.nanoTime()
                val n = minOf(buffer.remaining(), sizeInBytes)
                bytes += n
                val waitNs = startNs + bytes * 1_000_000_000 / bytesPerSecond - System.nanoTime()
                if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
                buffer.put(ByteArray(n))
                return n
            }
        }
    }

    /** The tablet's AAC codecs: the encoder passes the microphone's samples through, a frame
     *  (1024 samples) at a time, and gives the AAC-LC config (csd-0) for the rate and channels it
     *  is configured with; the decoder, listed for players, passes them back. */
    fun addAacCodecs() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(2048, 2048, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    val rate = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
                        .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                    val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(((2 shl 3) or (rate shr 1)).toByte(),
                        (((rate and 1) shl 7) or (channels shl 3)).toByte())))
                }
            }))
        ShadowMediaCodec.addDecoder("c2.tablet.aac.decoder", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.tablet.aac.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)).build())
            .build())
    }
}
