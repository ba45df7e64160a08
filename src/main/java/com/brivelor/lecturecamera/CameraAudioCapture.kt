/*
 * Pulls AAC audio from the camera over RTSP. session() connects and runs DESCRIBE, SETUP and PLAY
 * through send(), then reads the SDP for the audio track's payload type, rate, channels and
 * config. It then reads interleaved RTP packets, splits each one into access units and hands them
 * to add() with microsecond timestamps. loop() reruns session() after errors, but a FatalAudio
 * ends it after one onError call. cseq, challenge and sessionId are shared by send() and
 * sendWrite() for one connection and reset at the start of each session.
 */
package com.brivelor.lecturecamera

import android.util.Log
import com.brivelor.lecturecamera.WallBackendStore.CAMERA_RTSP_PORT
import com.brivelor.lecturecamera.WallBackendStore.CAMERA_RTSP_PREVIEW_PATH
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

// Optional audio from the camera's RTSP stream 102: an AAC
// (MPEG4-GENERIC) track received over an interleaved RTP/TCP
// connection, stamped on the local clock from the first packet on.
class CameraAudioCapture(
    private val ip: String,
    private val user: String,
    private val pass: String,
    onError: (String) -> Unit,
) : AudioCapture(onError) {

    override val label = "Camera microphone"

    // Reconnects after a drop; a quiet exit once `running` is off.
    override fun loop() {
        while (running) {
            try {
                session()
            } catch (e: FatalAudio) {
                // Reconnecting can't help here; say what happened, once.
                onError("Camera microphone: ${e.message}")
                return
            } catch (e: Exception) {
                // An exception that arrives after running was cleared is taken as the shutdown
                // itself, so nothing is logged and no reconnect is tried.
                if (!running) return
                Log.w(TAG, "camera audio dropped, reconnecting: ${e.message}")
                try {
                    // Waits five seconds between reconnects; an interrupt during the wait ends the
                    // loop without reporting anything.
                    Thread.sleep(5000)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    // Problems that a reconnect can't fix.
    private class FatalAudio(msg: String) : Exception(msg)

    private fun session() {
        /**
         * Resets per-connection RTSP state so a reconnect starts at CSeq 1 with no stale digest
         * challenge and no Session header.
         */
        cseq = 1
        challenge = null
        sessionId = null
        Socket().use { sock ->
            sock.connect(InetSocketAddress(ip, CAMERA_RTSP_PORT), 4000)
            // A 10-second read timeout turns a silent camera into an exception, which loop()
            // handles as a drop and reconnects.
            sock.soTimeout = 10000
            val out = sock.getOutputStream()
            val input = DataInputStream(BufferedInputStream(sock.getInputStream()))

            val desc = send(out, input, "DESCRIBE", base, mapOf("Accept" to "application/sdp"))
            // send() has already retried once with digest credentials, so a 401 here means those
            // credentials were refused.
            if (desc.code == 401) throw FatalAudio("the camera rejected the login")
            if (desc.code != 200) throw IllegalStateException("DESCRIBE ${desc.code}")
            val sdp = desc.body
            val lines = sdp.lines().map(String::trim)
            val mIdx = lines.indexOfFirst { it.startsWith("m=audio") }
            if (mIdx < 0) {
                throw FatalAudio("the camera isn't sending sound — open Settings and tap “Set up camera now”")
            }
            val mAudio = lines[mIdx]
            // The audio section's attribute lines run from just after m=audio up to the next m=
            // line; only the first audio section is used.
            val section = lines.drop(mIdx + 1).takeWhile { !it.startsWith("m=") }
            // The fourth field of "m=audio <port> <proto> <pt>" is the payload type that keys the
            // rtpmap and fmtp lines.
            val pt = mAudio.split(' ').getOrNull(3)
                ?: throw FatalAudio("bad audio description")
            fun fmtpMap(prefix: String): Map<String, String> =
                section.firstOrNull { it.startsWith(prefix) }
                    ?.substringAfter(' ')?.split(';')
                    ?.mapNotNull { kv ->
                        val p = kv.trim().split('=', limit = 2)
                        // Keys are lowercased so that mixed-case parameter names still match the
                        // lookups below; pairs without '=' are dropped.
                        if (p.size == 2) p[0].lowercase() to p[1] else null
                    }?.toMap().orEmpty()
            val codecParts = section.firstOrNull { it.startsWith("a=rtpmap:$pt ") }
                ?.substringAfter(' ')?.split('/')
            val codecName = codecParts?.getOrNull(0)?.uppercase()
            if (codecParts == null || codecName != "MPEG4-GENERIC") {
                throw FatalAudio("the camera sends ${codecName ?: "unknown"} sound, not AAC — tap “Set up camera now” in Settings")
            }
            // A missing or non-numeric rate or channel count in the rtpmap line falls back to
            // 16000 and 1.
            val rate = codecParts.getOrNull(1)?.toIntOrNull() ?: 16000
            val channels = codecParts.getOrNull(2)?.toIntOrNull() ?: 1
            val fmtp = fmtpMap("a=fmtp:$pt ")
            val config = fmtp["config"] ?: throw FatalAudio("missing AAC config")
            // The hex config string becomes bytes two digits at a time, so "1408" gives 0x14,
            // 0x08; non-hex text throws, and loop() reconnects.
            val configBytes = config.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // When fmtp omits them, AU headers are taken as 13 size bits plus 3 index bits.
            val sizeLen = fmtp["sizelength"]?.toIntOrNull() ?: 13
            val indexLen = fmtp["indexlength"]?.toIntOrNull() ?: 3

            format = AacFormat(rate, channels, configBytes)

            val control = section.firstOrNull { it.startsWith("a=control:") }
                ?.substringAfter("a=control:") ?: throw FatalAudio("missing audio control")
            // An absolute control URL is used as is; a relative one is joined to Content-Base, or
            // to base, with exactly one slash between them.
            val ctl = if (control.startsWith("rtsp://")) control
            else (desc.headers["content-base"] ?: "$base/").trimEnd('/') + "/" + control
            val setup = send(out, input, "SETUP", ctl,
                mapOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=0-1"))
            if (setup.code != 200) throw IllegalStateException("SETUP ${setup.code}")
            // Any parameters after ';' are stripped so that only the id is echoed in later Session
            // headers.
            sessionId = setup.headers["session"]?.substringBefore(';')?.trim()
            val play = send(out, input, "PLAY", base, mapOf("Range" to "npt=0.000-"))
            if (play.code != 200) throw IllegalStateException("PLAY failed")

            var baseRtp = -1L
            var baseUs = 0L
            var lastKeepalive = System.currentTimeMillis()
            while (running) {
                // Sends a keepalive roughly every 25 seconds without waiting for a reply; that
                // reply arrives in the packet stream and skipMessage() discards it.
                if (System.currentTimeMillis() - lastKeepalive > 25000) {
                    send(out, input, "GET_PARAMETER", base, emptyMap(), expectReply = false)
                    lastKeepalive = System.currentTimeMillis()
                }
                val b = input.readUnsignedByte()
                // Interleaved frames start with '$', a channel byte and a 16-bit length; any other
                // byte is taken as the start of an RTSP text message.
                if (b != '$'.code) {
                    skipMessage(input, b)
                    continue
                }
                val channel = input.readUnsignedByte()
                val len = input.readUnsignedShort()
                val pkt = ByteArray(len).also(input::readFully)
                // Packets are dropped if they arrive on channel 1 or are shorter than the 12-byte
                // RTP header plus the 2-byte AU-headers-length.
                if (channel != 0 || len < 14) continue
                // The RTP timestamp is bytes 4 to 7, big-endian and unsigned.
                val rtpTs = ((pkt[4].toLong() and 0xFF) shl 24) or ((pkt[5].toLong() and 0xFF) shl 16) or
                    ((pkt[6].toLong() and 0xFF) shl 8) or (pkt[7].toLong() and 0xFF)
                if (baseRtp < 0) {
                    baseRtp = rtpTs
                    baseUs = elapsedUs()
                }
                val cc = pkt[0].toInt() and 0x0F
                // Each CSRC adds 4 bytes after the fixed header, so cc=2 puts the payload at byte
                // 20.
                var pos = 12 + cc * 4
                // If the extension bit is set, bytes 2 and 3 of the 4-byte extension header give
                // its length in 32-bit words.
                if ((pkt[0].toInt() and 0x10) != 0 && pos + 4 <= len) {
                    val ext = ((pkt[pos + 2].toInt() and 0xFF) shl 8) or (pkt[pos + 3].toInt() and 0xFF)
                    pos += 4 + ext * 4
                }
                if (pos + 2 > len) continue
                // AU-headers-length is in bits; with 16-bit headers, a value of 32 means two
                // units, and their data starts 4 bytes after the length field.
                val auHdrBits = ((pkt[pos].toInt() and 0xFF) shl 8) or (pkt[pos + 1].toInt() and 0xFF)
                val auHdrLen = sizeLen + indexLen
                if (sizeLen <= 0 || sizeLen > 31 || indexLen < 0 || auHdrLen <= 0) continue
                val count = auHdrBits / auHdrLen
                var hBit = (pos + 2) * 8
                var dPos = (pos + 2) + (auHdrBits + 7) / 8
                if (dPos > len) continue
                // Masking to 32 bits keeps the delta correct across RTP wraparound, so base
                // 0xFFFFFC00 and timestamp 0 give a delta of 1024.
                val rtpDelta = (rtpTs - baseRtp) and 0xFFFFFFFFL
                for (i in 0 until count) {
                    var aSize = 0
                    repeat(sizeLen) {
                        // Reads the size field most-significant bit first; hBit is an absolute bit
                        // offset into pkt.
                        aSize = (aSize shl 1) or ((pkt[hBit / 8].toInt() shr (7 - hBit % 8)) and 1)
                        hBit++
                    }
                    hBit += indexLen
                    // A size that would run past the packet ends the loop, and the rest of that
                    // packet's units are dropped.
                    if (aSize < 0 || aSize > len - dPos) break
                    val raw = pkt.copyOfRange(dPos, dPos + aSize)
                    dPos += aSize
                    // 1024 samples per AAC access unit.
                    val tUs = baseUs + (rtpDelta + i.toLong() * 1024) * 1_000_000L / rate
                    add(AacFrame(tUs, raw))
                }
            }
            runCatching {
                // A failure here is ignored, since the socket is closed right after anyway.
                send(out, input, "TEARDOWN", base, emptyMap(), expectReply = false)
            }
        }
    }

    /**
     * Used as the URI for DESCRIBE, PLAY, keepalives and TEARDOWN; only SETUP uses the track's
     * control URL.
     */
    private val base = "rtsp://$ip:$CAMERA_RTSP_PORT$CAMERA_RTSP_PREVIEW_PATH"
    private var cseq = 1
    private var challenge: String? = null
    private var sessionId: String? = null

    private fun sendWrite(
        out: OutputStream, method: String, uri: String, extra: Map<String, String>,
        auth: String?,
    ) {
        val sb = StringBuilder()
        // CSeq advances on every write, including the auth retry, so no two requests share a
        // number.
        sb.append("$method $uri RTSP/1.0\r\nCSeq: ${cseq++}\r\nUser-Agent: Example-Camera-Client\r\n")
        sessionId?.let { sb.append("Session: $it\r\n") }
        extra.forEach { (k, v) -> sb.append("$k: $v\r\n") }
        auth?.let { sb.append("Authorization: $it\r\n") }
        sb.append("\r\n")
        // ISO-8859-1 writes each character as a single byte.
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    private fun send(
        out: OutputStream, input: DataInputStream, method: String, uri: String,
        extra: Map<String, String>, expectReply: Boolean = true,
    ): Resp {
        // Once a challenge is stored, each request is signed for its own method and URI, which
        // saves a 401 round trip.
        sendWrite(out, method, uri, extra,
            challenge?.let { CameraProvisioner.digest(it, user, pass, method, uri) })
        // The real reply stays unread in the stream, and a placeholder 200 is returned.
        if (!expectReply) return Resp(200, emptyMap(), "")
        var resp = read(input)
        // Retries exactly once; a second 401 is returned to the caller.
        if (resp.code == 401) {
            val challengeHeader = resp.headers["www-authenticate"]
            if (challengeHeader != null && challengeHeader.startsWith("Digest", true)) {
                challenge = challengeHeader
                sendWrite(out, method, uri, extra,
                    CameraProvisioner.digest(challengeHeader, user, pass, method, uri))
                resp = read(input)
            }
        }
        return resp
    }

    private fun line(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) throw EOFException("camera closed the connection")
            if (c == '\n'.code) break
            // Carriage returns are dropped, so both CRLF and a bare LF end a line.
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }

    private class Resp(val code: Int, val headers: Map<String, String>, val body: String)

    private fun read(input: DataInputStream): Resp {
        var l = line(input)
        /**
         * Any lines before the status line are discarded.
         */
        while (!l.startsWith("RTSP/")) l = line(input)
        /**
         * An unparseable status line gives code 0, which every caller treats as failure.
         */
        val code = l.split(' ').getOrNull(1)?.toIntOrNull() ?: 0
        val headers = HashMap<String, String>()
        while (true) {
            l = line(input)
            if (l.isEmpty()) break
            val k = l.substringBefore(':').trim().lowercase()
            val v = l.substringAfter(':').trim()
            // The first Digest challenge is kept even if more WWW-Authenticate headers follow;
            // other repeated headers keep their last value.
            if (k == "www-authenticate" && headers[k]?.startsWith("Digest", true) == true) continue
            headers[k] = v
        }
        val len = headers["content-length"]?.toIntOrNull() ?: 0
        // Read the body as it arrives rather than sizing a buffer from the header up front.
        val body = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        var left = len
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size, left))
            if (n < 0) throw EOFException("camera closed the connection")
            body.write(buf, 0, n)
            left -= n
        }
        return Resp(code, headers, String(body.toByteArray(), Charsets.ISO_8859_1))
    }

    // Skips a non-interleaved message (headers and body) that arrives mid-stream.
    private fun skipMessage(input: DataInputStream, first: Int) {
        // The first byte was already consumed by the '$' check, so it is put back in front of the
        // line.
        var l = first.toChar() + line(input)
        var len = 0
        while (l.isNotEmpty()) {
            if (l.lowercase().startsWith("content-length:")) {
                len = l.substringAfter(':').trim().toIntOrNull() ?: 0
            }
            l = line(input)
        }
        // The body is skipped by its Content-Length so that the next read lands on a frame
        // boundary.
        if (len > 0) input.skipBytes(len)
    }
}
