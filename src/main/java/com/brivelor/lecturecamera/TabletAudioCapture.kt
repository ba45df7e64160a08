/*
 * Records 16-bit mono PCM from the tablet microphone at 48 kHz, feeds it into an AAC-LC encoder at
 * 96 kbit/s, and hands each encoded frame to the base class through add(). The codec's csd-0
 * config becomes `format` once the encoder reports its output format. Timestamps come from a local
 * clock anchored at the first read and advanced by sample count. The loop runs while `running` is
 * true, and both the recorder and the encoder are released however it ends.
 */
package com.brivelor.lecturecamera

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

/** Tablet microphone → AAC (mono) with a self-anchored timeline. */
class TabletAudioCapture(onError: (String) -> Unit) : AudioCapture(onError) {

    override val label = "Tablet microphone"
    private val rate = 48_000

    @SuppressLint("MissingPermission")
    override fun loop() {
        val minBuf = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer is the larger of four times the platform minimum and 32768 bytes.
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            max(minBuf * 4, 8192 * 4)
        )
        // The recorder is released before throwing because the encoder does not exist yet and the
        // finally block is not reached.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("microphone unavailable")
        }

        val mime = MediaFormat.MIMETYPE_AUDIO_AAC
        val encoder = MediaCodec.createEncoderByType(mime)
        val fmt = MediaFormat.createAudioFormat(mime, rate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192 * 2)
        }
        encoder.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()
        record.startRecording()

        // Self-anchored clock: anchored to the first block's capture time and
        // advanced by the number of 16-bit mono samples read since then.
        var t0Us = -1L
        var samplesIn = 0L
        val info = MediaCodec.BufferInfo()

        try {
            while (running) {
                // feed
                val idx = encoder.dequeueInputBuffer(10_000)
                if (idx >= 0) {
                    val buf: ByteBuffer = encoder.getInputBuffer(idx)!!
                    // Each read is capped at 8192 bytes, which is 4096 samples or about 85 ms at
                    // 48 kHz.
                    val want = min(buf.capacity(), 8192)
                    val n = record.read(buf, want)
                    if (n > 0) {
                        // Example: a first read of 8192 bytes is 4096 samples, so 4096 × 1,000,000
                        // / 48000 = 85333 µs is subtracted to date the block's first sample.
                        if (t0Us < 0) t0Us = elapsedUs() - n / 2 * 1_000_000L / rate
                        // The PTS is computed before samplesIn grows, so a second 8192-byte block
                        // gets t0Us + 85333.
                        val pts = t0Us + (1_000_000L * samplesIn) / rate
                        samplesIn += n / 2
                        encoder.queueInputBuffer(idx, 0, n, pts, 0)
                    } else {
                        // An empty read still returns the input buffer to the codec, and the clock
                        // does not advance.
                        val pts = if (t0Us < 0) 0L else t0Us + (1_000_000L * samplesIn) / rate
                        encoder.queueInputBuffer(idx, 0, 0, pts, 0)
                    }
                }
                // drain
                while (true) {
                    val oi = encoder.dequeueOutputBuffer(info, 0)
                    when {
                        oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val csd = encoder.outputFormat.getByteBuffer("csd-0")
                            if (csd != null) {
                                val b = ByteArray(csd.remaining()); csd.get(b)
                                format = AacFormat(rate, 1, b)
                            }
                        }
                        oi < 0 -> break
                        else -> {
                            // Codec-config buffers are skipped because csd-0 already reaches
                            // `format`. Payloads are copied out before releaseOutputBuffer hands
                            // the buffer back.
                            if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                                val obuf = encoder.getOutputBuffer(oi)!!
                                obuf.position(info.offset); obuf.limit(info.offset + info.size)
                                val b = ByteArray(info.size); obuf.get(b)
                                add(AacFrame(info.presentationTimeUs, b))
                            }
                            encoder.releaseOutputBuffer(oi, false)
                        }
                    }
                }
            }
        } finally {
            // stop() is wrapped in runCatching so release() still runs if stopping throws.
            runCatching { record.stop() }; record.release()
            runCatching { encoder.stop() }; encoder.release()
        }
    }
}
