// Stand-in for media3's RtspMediaSource (androidx.media3:media3-exoplayer-rtsp is not served).
// It is not an RTSP client: it keeps only the Factory calls IpCameraSource makes and hands the
// player a plain, endless silent stream that arrives as a live one does, in real time, so the
// player prepares, plays and buffers as it would on the camera's stream.
package androidx.media3.exoplayer.rtsp

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

class RtspMediaSource private constructor() {

    class Factory {
        var forceUseRtpTcp = false
            private set

        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory {
            this.forceUseRtpTcp = forceUseRtpTcp
            return this
        }

        fun createMediaSource(mediaItem: MediaItem): MediaSource =
            ProgressiveMediaSource.Factory { LiveSilence() }.createMediaSource(mediaItem)
    }

    /** Silent 8 kHz 16-bit mono PCM behind an open-ended WAV header; each read waits until the
     *  bytes it returns have been "sent", as a live stream's do. */
    private class LiveSilence : DataSource {
        private var uri: Uri? = null
        private var position = 0L
        private var openedNs = 0L
        private var openedAt = 0L

        override fun addTransferListener(transferListener: TransferListener) {}

        override fun open(dataSpec: DataSpec): Long {
            uri = dataSpec.uri
            position = dataSpec.position
            openedAt = maxOf(position, HEADER.size.toLong())
            openedNs = System.nanoTime()
            return C.LENGTH_UNSET.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            fun due() = openedAt + (System.nanoTime() - openedNs) * BYTES_PER_SECOND / 1_000_000_000
            while (due() <= position) Thread.sleep(20)
            val n = minOf(length.toLong(), due() - position).toInt()
            for (i in 0 until n) buffer[offset + i] = if (position + i < HEADER.size) HEADER[(position + i).toInt()] else 0
            position += n
            return n
        }

        override fun getUri(): Uri? = uri

        override fun close() { uri = null }
    }

    private companion object {
        const val BYTES_PER_SECOND = 16_000L
        /** RIFF/WAVE, PCM, 1 channel, 8000 Hz, 16 bits; RIFF and data sizes left open (0xFFFFFFFF). */
        val HEADER = byteArrayOf(
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(), -1, -1, -1, -1,
            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(), 16, 0, 0, 0,
            1, 0, 1, 0, 0x40, 0x1F, 0, 0, 0x80.toByte(), 0x3E, 0, 0, 2, 0, 16, 0,
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(), -1, -1, -1, -1)
    }
}
