package com.brivelor.lecturecamera

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Remuxes a segment's AAC track next to its video track.
 *
 * The video track streams through untouched (MediaExtractor → MediaMuxer)
 * and the AAC frames captured over the segment's time span are written
 * beside it. No video is decoded.
 */
object SegmentAudioMerger {

	private const val TAG = "SegmentAudio"

	/**
	 * Mux the captured AAC frames that fall within the segment's duration
	 * alongside the video track and publish the result in place of [video].
	 * Returns the number of audio access units muxed; on any failure the
	 * segment is left untouched (video-only) and 0 is returned.
	 */
	fun merge(
		video: File,
		capture: AudioCapture,
		startUs: Long,
		delayUs: Long
	): Int {
		val fmt = capture.format ?: return 0
		val ex = MediaExtractor()
		// The temp file sits beside the video, so the final renameTo replaces it within the same
		// directory.
		val tmp = File(video.parentFile, video.name + ".av.tmp")
		return try {
			mergeTracks(ex, tmp, video, fmt, capture, startUs, delayUs)
		} catch (e: Exception) {
			Log.w(TAG, "merge failed, keeping video-only segment: ${e.message}")
			// The video is only replaced on success, so discarding the temp file leaves the
			// original segment intact.
			tmp.delete()
			0
		} finally {
			ex.release()
		}
	}

	private fun mergeTracks(
		ex: MediaExtractor,
		tmp: File,
		video: File,
		fmt: AacFormat,
		capture: AudioCapture,
		startUs: Long,
		delayUs: Long
	): Int {
		ex.setDataSource(video.path)
		val vTrack = (0 until ex.trackCount).firstOrNull {
			ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
		} ?: return 0
		val vFormat = ex.getTrackFormat(vTrack)
		val durUs = if (vFormat.containsKey(MediaFormat.KEY_DURATION)) {
			vFormat.getLong(MediaFormat.KEY_DURATION)
		} else {
			0L
		}
		// Without a positive duration there is no window to select audio for.
		if (durUs <= 0) return 0

		// Audio recorded for this segment. The instants are mic-sampling
		// time on the elapsed-realtime clock; the delay maps them onto the
		// video's (displayed) timeline: a mic sampling at T is displayed
		// at T + delay.
		val frames = capture.frames(startUs - delayUs, startUs - delayUs + durUs)
		if (frames.isEmpty()) return 0

		ex.selectTrack(vTrack)
		val muxer = MediaMuxer(tmp.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
		var added = 0
		try {
			val vOut = muxer.addTrack(vFormat)
			val aFormat = MediaFormat.createAudioFormat(
				MediaFormat.MIMETYPE_AUDIO_AAC,
				fmt.rate,
				fmt.channels
			)
			// The muxer needs the AAC codec config in csd-0 to write the audio track.
			aFormat.setByteBuffer("csd-0", ByteBuffer.wrap(fmt.asc))
			val aOut = muxer.addTrack(aFormat)
			// Both tracks must be added before start; the muxer rejects addTrack afterwards.
			muxer.start()

			// Video: copy everything the segment recorded.
			val maxIn = if (vFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
				vFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
			} else {
				0
			}
			// The buffer is at least 4 MiB, so large key frames fit when the max input size is
			// missing or small.
			val buf = ByteBuffer.allocate(maxOf(maxIn, 4 * 1024 * 1024))
			val info = MediaCodec.BufferInfo()
			while (true) {
				val n = ex.readSampleData(buf, 0)
				if (n < 0) break
				// The extractor's sync flag becomes the muxer's key-frame flag.
				info.set(0, n, ex.sampleTime, if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
				muxer.writeSampleData(vOut, buf, info)
				ex.advance()
			}

			// Audio: the captured frames in this window, same timeline.
			// Frames that don't advance the timestamp are skipped so it
			// stays strictly increasing.
			var last = -1L
			for (f in frames) {
				// For example, tUs 9,900,000 with startUs 10,000,000 and delayUs 200,000 gives
				// 9,900,000 − 10,000,000 + 200,000 = 100,000 µs.
				val pts = f.tUs - startUs + delayUs
				if (pts < 0 || pts > durUs || pts <= last) continue
				info.set(0, f.data.size, pts, 0)
				muxer.writeSampleData(aOut, ByteBuffer.wrap(f.data), info)
				last = pts
				added++
			}
			muxer.stop()
		} catch (e: Throwable) {
			// Release the muxer, then rethrow so merge() deletes the temp file.
			runCatching { muxer.release() }
			throw e
		}
		runCatching { muxer.release() }

		// If no audio was written or the rename fails, keep the original video-only segment.
		if (added == 0 || !tmp.renameTo(video)) {
			tmp.delete()
			return 0
		}
		Log.i(TAG, "merged ${capture.label}: $added frames, delay ${delayUs / 1000} ms into ${video.name}")
		return added
	}
}
