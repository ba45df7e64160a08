/*
 * Tablet-microphone test clips are recorded into filesDir/mic_test: recordTablet counts down while
 * TabletAudioCapture runs, then writeAdts writes the frames it collected. clips() lists every .aac
 * file there, newest first, and label() rebuilds a readable line from each file name, so the
 * naming pattern and the parser have to stay in step.
 */
package com.brivelor.lecturecamera

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Microphone test clips: AAC files with ADTS headers (so a player can read them frame by frame)
 * kept in the app's own folder, named "<cam|tab>_<stamp>_AAC_<rate>kHz.aac".
 */
object MicTest {

    class Clip(val file: File, val label: String)

    /**
     * mkdirs runs on every call, so callers can write into the folder without checking it exists.
     */
    fun dir(context: Context): File = File(context.filesDir, "mic_test").apply { mkdirs() }

    fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    /** Newest first; the stamp in the name orders clips of both sources together. */
    fun clips(context: Context): List<Clip> =
        (dir(context).listFiles { f -> f.isFile && f.name.endsWith(".aac") } ?: emptyArray())
            .sortedByDescending { it.name.substringAfter('_').take(15) }
            .map { Clip(it, label(it)) }

    private fun label(f: File): String {
        // Split on '_', the name gives [source, date, time, "AAC", "<rate>kHz"]; the rate part
        // falls back to "AAC" when it is missing.
        val p = f.name.removeSuffix(".aac").split('_')
        val source = if (p[0] == "cam") "Camera mic" else "Tablet mic"
        val s = p.getOrNull(1).orEmpty() + p.getOrNull(2).orEmpty()
        // The date and time joined must be exactly 14 digits; anything else shows the raw file
        // name.
        val at = if (s.length == 14) "${s.substring(0, 4)}-${s.substring(4, 6)}-${s.substring(6, 8)} " +
            "${s.substring(8, 10)}:${s.substring(10, 12)}:${s.substring(12, 14)}" else f.name
        return "$source · $at · ${p.getOrNull(4) ?: "AAC"} · ${f.length() / 1024} KB"
    }

    /** Writes raw AAC frames, each behind a 7-byte ADTS header (no CRC). */
    fun writeAdts(file: File, format: AacFormat, frames: List<AacFrame>) {
        val asc = format.asc
        // AudioSpecificConfig: 5 bits object type, 4 bits frequency index, 4 bits channels.
        val objectType = if (asc.size >= 2) (asc[0].toInt() and 0xFF) shr 3 else 2
        val freqIndex = if (asc.size >= 2) ((asc[0].toInt() and 0x07) shl 1) or ((asc[1].toInt() and 0x80) shr 7)
        else FREQS.indexOf(format.rate).takeIf { it >= 0 } ?: 4
        val chan = if (asc.size >= 2) (asc[1].toInt() shr 3) and 0x0F else format.channels
        // The ADTS profile is the object type minus one, clamped to 0..3; LC (2) gives 1.
        val profile = (objectType - 1).coerceIn(0, 3)
        file.outputStream().buffered().use { out ->
            for (f in frames) {
                // The 13-bit frame length includes the 7-byte header; a 200-byte frame gives 207.
                val len = f.data.size + 7
                out.write(0xFF)
                // Sync word 0xFFF, MPEG-4, layer 0, protection absent (no CRC).
                out.write(0xF1)
                out.write((profile shl 6) or (freqIndex shl 2) or ((chan shr 2) and 1))
                // The length is split over the next three bytes as 2, 8 and 3 bits. For 207 this
                // gives 0, 25 and 7 shl 5, which is 0xE0, OR 0x1F for the buffer fullness.
                out.write(((chan and 3) shl 6) or ((len shr 11) and 3))
                out.write((len shr 3) and 0xFF)
                out.write(((len and 7) shl 5) or 0x1F)
                // The remaining buffer-fullness bits are all ones (0x7FF overall), and the
                // raw-block count is 0, meaning one AAC frame per header.
                out.write(0xFC)
                out.write(f.data)
            }
        }
    }

    /**
     * The ADTS sampling-frequency index table, position 0 to 12.
     */
    private val FREQS = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    suspend fun recordCamera(context: Context, seconds: Int, onStatus: (String) -> Unit): File =
        recordCamera(context, onStatus, seconds)

    /** Records `seconds` from the tablet microphone through the same capture the lecture uses. */
    suspend fun recordTablet(context: Context, seconds: Int, onStatus: (String) -> Unit): File =
        withContext(Dispatchers.IO) {
            var error: String? = null
            // The capture reports errors through this callback; the countdown checks it each
            // second and stops early with that message.
            val cap = TabletAudioCapture { error = it }
            cap.start()
            try {
                for (left in seconds downTo 1) {
                    error?.let { throw IllegalStateException(it) }
                    onStatus("Recording from the tablet microphone… $left s")
                    delay(1000)
                }
            } finally {
                // The capture stops even when the countdown throws or the coroutine is cancelled.
                cap.stop()
            }
            val fmt = cap.format
            // The full Long range takes every frame the capture kept.
            val frames = cap.frames(Long.MIN_VALUE, Long.MAX_VALUE)
            if (fmt == null || frames.isEmpty()) throw IllegalStateException(
                error ?: "No sound arrived from the tablet microphone in $seconds s."
            )
            // The rate in kHz is truncated, so 48000 gives "48kHz" and 44100 gives "44kHz".
            val f = File(dir(context), "tab_${stamp()}_AAC_${fmt.rate / 1000}kHz.aac")
            writeAdts(f, fmt, frames)
            f
        }
}
