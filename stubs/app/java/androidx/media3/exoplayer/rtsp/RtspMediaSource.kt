// Stand-in for media3's RtspMediaSource (androidx.media3:media3-exoplayer-rtsp is not served).
// It is not an RTSP client: it keeps only the Factory calls IpCameraSource makes and hands the
// player a plain, endless silent source so the player prepares and plays as it would on a stream.
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SilenceMediaSource

class RtspMediaSource private constructor() {

    class Factory {
        var forceUseRtpTcp = false
            private set

        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory {
            this.forceUseRtpTcp = forceUseRtpTcp
            return this
        }

        /** A live stream has no end: the silent source lasts [STREAM_DURATION_US]. */
        fun createMediaSource(mediaItem: MediaItem): MediaSource =
            SilenceMediaSource.Factory()
                .setDurationUs(STREAM_DURATION_US)
                .setTag(mediaItem)
                .createMediaSource()

        private companion object {
            const val STREAM_DURATION_US = 24L * 60 * 60 * 1_000_000
        }
    }
}
