// STAND-IN for the classroom Hikvision IP camera (a device this machine lacks), test classpath only.
// HTTP ISAPI on :80 and RTSP on :554 of a loopback address (127.0.0.2 by default), both with Digest
// authentication for the user and password it is started with. Its ISAPI XML pages are kept in
// memory, a PUT replaces a page, and DESCRIBE/PLAY answer from that state: channel 102 carries an
// AAC track (silent frames, real framing) only while its Audio is enabled as AAC.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread

/**
 * Starts an ISAPI HTTP server and an RTSP listener on the same address. Each RTSP connection runs
 * on its own daemon thread. Both servers share the `pages` map and the set of issued nonces, so a
 * settings PUT changes what later DESCRIBE and PLAY requests return. `start` must run before any
 * client connects, and `stop` closes both listeners. In an RTSP session, SETUP records the audio
 * interleave channel and creates the session. PLAY may then start a sender thread that writes on
 * the same output stream as the replies, and both lock that stream.
 */
class HikvisionCameraStub(
    private val user: String,
    private val password: String,
    private val bind: String = "127.0.0.2",
    private val httpPort: Int = 80,
    private val rtspPort: Int = 554,
) {
    companion object {
        private const val REALM = "IP Camera(E12345678)"
        private const val NS = "version=\"2.0\" xmlns=\"http://www.hikvision.com/ver20/XMLSchema\""
        private const val HDR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        private const val AAC_RATE = 16000
        private const val AAC_PT = 104

        private fun stream(id: Int, w: Int, h: Int) = HDR + "<StreamingChannel $NS>\n<id>$id</id>\n" +
            "<channelName>Camera 01</channelName>\n<enabled>true</enabled>\n<Video>\n<enabled>true</enabled>\n" +
            "<videoInputChannelID>1</videoInputChannelID>\n<videoCodecType>H.264</videoCodecType>\n" +
            "<videoResolutionWidth>$w</videoResolutionWidth>\n<videoResolutionHeight>$h</videoResolutionHeight>\n" +
            "<videoQualityControlType>CBR</videoQualityControlType>\n<constantBitRate>4096</constantBitRate>\n" +
            "<vbrUpperCap>4096</vbrUpperCap>\n<maxFrameRate>2500</maxFrameRate>\n<GovLength>50</GovLength>\n</Video>\n" +
            "<Audio>\n<enabled>false</enabled>\n<audioInputChannelID>1</audioInputChannelID>\n" +
            "<audioCompressionType>G.711ulaw</audioCompressionType>\n</Audio>\n" +
            "<SmartCodec>\n<enabled>${id == 101}</enabled>\n</SmartCodec>\n</StreamingChannel>\n"
    }

    /** The camera's settings: ISAPI path -> XML page. */
    val pages = ConcurrentHashMap(mapOf(
        "/ISAPI/System/deviceInfo" to HDR + "<DeviceInfo $NS>\n<deviceName>IP CAMERA</deviceName>\n" +
            "<model>DS-2CD1043G0-I</model>\n<serialNumber>DS-2CD1043G0-I20240101AAWRE12345678</serialNumber>\n" +
            "<firmwareVersion>V5.5.0</firmwareVersion>\n<deviceType>IPCamera</deviceType>\n</DeviceInfo>\n",
        "/ISAPI/Streaming/channels/101" to stream(101, 1920, 1080),
        "/ISAPI/Streaming/channels/102" to stream(102, 640, 480),
        "/ISAPI/System/TwoWayAudio/channels/1" to HDR + "<TwoWayAudioChannel $NS>\n<id>1</id>\n" +
            "<enabled>false</enabled>\n<audioCompressionType>G.711ulaw</audioCompressionType>\n" +
            "<audioInputType>MicIn</audioInputType>\n<speakerVolume>50</speakerVolume>\n</TwoWayAudioChannel>\n",
        "/ISAPI/System/Video/inputs/channels/1/overlays" to HDR + "<VideoOverlay $NS>\n" +
            "<DateTimeOverlay>\n<enabled>true</enabled>\n<positionX>0</positionX>\n<positionY>544</positionY>\n" +
            "<dateStyle>YYYY-MM-DD</dateStyle>\n</DateTimeOverlay>\n" +
            "<channelNameOverlay>\n<enabled>true</enabled>\n<positionX>512</positionX>\n<positionY>64</positionY>\n" +
            "</channelNameOverlay>\n</VideoOverlay>\n",
    ))

    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val http = MockWebServer()
    private var rtsp: ServerSocket? = null

    fun start(): HikvisionCameraStub {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = isapi(request)
        }
        http.start(InetAddress.getByName(bind), httpPort)
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(bind, rtspPort))
        rtsp = ss
        thread(isDaemon = true, name = "camera-stub-rtsp") {
            while (!ss.isClosed) {
                val s = runCatching { ss.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { rtspSession(s) }; runCatching { s.close() } }
            }
        }
        return this
    }

    fun stop() {
        runCatching { rtsp?.close() }
        runCatching { http.shutdown() }
    }

    // ---- Digest (RFC 2617) --------------------------------------------------------------------

    private fun challenge(qop: Boolean): String {
        val nonce = UUID.randomUUID().toString().replace("-", "")
        nonces += nonce
        return "Digest " + (if (qop) "qop=\"auth\", " else "") + "realm=\"$REALM\", nonce=\"$nonce\", stale=\"FALSE\""
    }

    private fun authorized(header: String?, method: String, uri: String): Boolean {
        if (header == null || !header.trim().startsWith("Digest ", true)) return false
        val p = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").findAll(header.trim().substringAfter(' '))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        val nonce = p["nonce"]
        if (p["username"] != user || p["realm"] != REALM || nonce !in nonces || p["uri"] != uri) return false
        val ha1 = md5("$user:$REALM:$password")
        val ha2 = md5("$method:$uri")
        val expected = if (p["qop"] != null) md5("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2")
        else md5("$ha1:$nonce:$ha2")
        return p["response"] == expected
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.ISO_8859_1))
        .joinToString("") { "%02x".format(it) }

    // ---- HTTP ISAPI ---------------------------------------------------------------------------

    private fun status(path: String, code: Int, text: String, sub: String) = HDR +
        "<ResponseStatus $NS>\n<requestURL>$path</requestURL>\n<statusCode>$code</statusCode>\n" +
        "<statusString>$text</statusString>\n<subStatusCode>$sub</subStatusCode>\n</ResponseStatus>\n"

    private fun xml(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/xml; charset=\"UTF-8\"").setBody(body)

    private fun isapi(req: RecordedRequest): MockResponse {
        val path = req.path.orEmpty()
        val method = req.method.orEmpty()
        if (!authorized(req.getHeader("Authorization"), method, path)) {
            return xml(401, status(path, 4, "Invalid Operation", "notAuthenticated"))
                .setHeader("WWW-Authenticate", challenge(qop = true))
        }
        val page = pages[path] ?: return xml(404, status(path, 4, "Invalid Operation", "notSupport"))
        return when (method) {
            "GET" -> xml(200, page)
            "PUT" -> {
                val body = req.body.readUtf8()
                val root = runCatching {
                    DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(body.byteInputStream()).documentElement.tagName
                }.getOrNull()
                if (root == null || root != rootOf(page)) {
                    xml(400, status(path, 5, "Invalid XML Format", "badXmlFormat"))
                } else {
                    // This stub stores the PUT body exactly as sent, after checking only its root
                    // element name, so a later GET returns those same bytes. A real camera applies
                    // the settings it accepts and reports its own stored XML instead.
                    pages[path] = body
                    xml(200, status(path, 1, "OK", "ok"))
                }
            }
            else -> xml(405, status(path, 4, "Invalid Operation", "methodNotAllowed"))
        }
    }

    private fun rootOf(xml: String) = Regex("<([A-Za-z]\\w*)[\\s>]").find(xml.substringAfter("?>"))?.groupValues?.get(1)

    private fun value(path: String, section: String, tag: String): String? {
        val xml = pages[path] ?: return null
        val sec = Regex("<$section(\\s[^>]*)?>(.*?)</$section>", RegexOption.DOT_MATCHES_ALL).find(xml)
            ?.groupValues?.get(2) ?: return null
        return Regex("<$tag>([^<]*)</$tag>").find(sec)?.groupValues?.get(1)
    }

    // ---- RTSP ---------------------------------------------------------------------------------

    private fun audioOn(ch: String) = value("/ISAPI/Streaming/channels/$ch", "Audio", "enabled") == "true"

    private fun sdp(ch: String): String? {
        val path = "/ISAPI/Streaming/channels/$ch"
        val w = value(path, "Video", "videoResolutionWidth") ?: return null
        val h = value(path, "Video", "videoResolutionHeight")
        val fps = (value(path, "Video", "maxFrameRate")?.toIntOrNull() ?: 2500) / 100
        val url = "rtsp://$bind:$rtspPort/Streaming/Channels/$ch"
        val sb = StringBuilder("v=0\r\no=- 1700000000 1700000000 IN IP4 $bind\r\ns=Media Presentation\r\n" +
            "e=NONE\r\nt=0 0\r\na=control:$url/\r\n" +
            "m=video 0 RTP/AVP 96\r\nc=IN IP4 0.0.0.0\r\na=recvonly\r\na=x-dimensions:$w,$h\r\n" +
            "a=control:$url/trackID=1\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id=420029; packetization-mode=1\r\n" +
            "a=framerate:$fps\r\n")
        if (audioOn(ch)) {
            val codec = value(path, "Audio", "audioCompressionType")
            sb.append("m=audio 0 RTP/AVP ${if (codec == "AAC") AAC_PT else 0}\r\nc=IN IP4 0.0.0.0\r\na=recvonly\r\n" +
                "a=control:$url/trackID=2\r\n")
            if (codec == "AAC") sb.append("a=rtpmap:$AAC_PT mpeg4-generic/$AAC_RATE/1\r\n" +
                "a=fmtp:$AAC_PT profile-level-id=15; streamtype=5; mode=AAC-hbr; config=1408; " +
                "sizeLength=13; indexLength=3; indexDeltaLength=3; Profile=1;\r\n")
            else sb.append("a=rtpmap:0 PCMU/8000\r\n")
        }
        return sb.toString()
    }

    private fun line(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) return null
            if (c == '\n'.code) return sb.toString()
            if (c != '\r'.code) sb.append(c.toChar())
        }
    }

    private fun rtspSession(s: Socket) {
        val input = s.getInputStream().buffered()
        val out = s.getOutputStream()
        var session: String? = null
        var audioInterleaved = -1
        var channel = ""
        var sender: Thread? = null
        val playing = AtomicBoolean(false)
        try {
            while (true) {
                val reqLine = line(input) ?: break
                if (reqLine.isBlank()) continue
                val headers = HashMap<String, String>()
                while (true) {
                    val l = line(input) ?: return
                    if (l.isEmpty()) break
                    headers[l.substringBefore(':').trim().lowercase()] = l.substringAfter(':').trim()
                }
                headers["content-length"]?.toIntOrNull()?.let { input.skip(it.toLong()) }
                val method = reqLine.substringBefore(' ')
                val uri = reqLine.substringAfter(' ').substringBefore(' ')
                fun reply(code: Int, reason: String, extra: String = "", body: String = "") = synchronized(out) {
                    out.write(("RTSP/1.0 $code $reason\r\nCSeq: ${headers["cseq"]}\r\n$extra" +
                        (if (body.isEmpty()) "" else "Content-Type: application/sdp\r\nContent-Length: ${body.length}\r\n") +
                        "\r\n$body").toByteArray(Charsets.ISO_8859_1))
                    out.flush()
                }
                if (method != "OPTIONS" && !authorized(headers["authorization"], method, uri)) {
                    reply(401, "Unauthorized", "WWW-Authenticate: ${challenge(qop = false)}\r\n"); continue
                }
                val ch = Regex("/Streaming/Channels/(\\d+)", RegexOption.IGNORE_CASE).find(uri)?.groupValues?.get(1)
                if (method in listOf("PLAY", "GET_PARAMETER", "TEARDOWN") &&
                    headers["session"]?.substringBefore(';') != session
                ) {
                    reply(454, "Session Not Found"); continue
                }
                when (method) {
                    "OPTIONS" -> reply(200, "OK",
                        "Public: OPTIONS, DESCRIBE, PLAY, PAUSE, SETUP, TEARDOWN, SET_PARAMETER, GET_PARAMETER\r\n")
                    "DESCRIBE" -> {
                        val body = ch?.let { sdp(it) }
                        if (body == null) reply(404, "Not Found")
                        else reply(200, "OK", "Content-Base: rtsp://$bind:$rtspPort/Streaming/Channels/$ch/\r\n", body)
                    }
                    "SETUP" -> {
                        val inter = Regex("interleaved=(\\d+)-(\\d+)").find(headers["transport"].orEmpty())
                        if (ch == null || sdp(ch) == null || inter == null) {
                            reply(461, "Unsupported Transport"); continue
                        }
                        if (uri.endsWith("trackID=2")) audioInterleaved = inter.groupValues[1].toInt()
                        channel = ch
                        session = session ?: (100000000..999999999).random().toString()
                        reply(200, "OK", "Transport: RTP/AVP/TCP;unicast;interleaved=${inter.value.substringAfter('=')}" +
                            ";ssrc=1234abcd;mode=\"play\"\r\nSession: $session;timeout=60\r\n")
                    }
                    "PLAY" -> {
                        reply(200, "OK", "Session: $session\r\nRange: npt=now-\r\n")
                        val aac = value("/ISAPI/Streaming/channels/$channel", "Audio", "audioCompressionType") == "AAC"
                        // After PLAY, this stub sends RTP only for the AAC audio track, and only
                        // when audio is enabled and set to AAC. It never sends packets for the
                        // H.264 video track that its SDP describes, unlike a real camera, which
                        // streams that video.
                        if (sender == null && audioInterleaved >= 0 && audioOn(channel) && aac) {
                            playing.set(true)
                            val interleaved = audioInterleaved
                            sender = thread(isDaemon = true, name = "camera-stub-aac") {
                                runCatching { sendAac(out, interleaved) { playing.get() } }
                            }
                        }
                    }
                    "GET_PARAMETER" -> reply(200, "OK", "Session: $session\r\n")
                    "TEARDOWN" -> {
                        playing.set(false)
                        reply(200, "OK", "Session: $session\r\n")
                        break
                    }
                    else -> reply(405, "Method Not Allowed")
                }
            }
        } finally {
            playing.set(false)
        }
    }

    /** One silent AAC-LC mono raw frame, padded with a fill element to a usual 16 kHz frame size. */
    private val silentFrame: ByteArray = run {
        val bits = StringBuilder()
        fun put(v: Int, n: Int) { for (i in n - 1 downTo 0) bits.append(if ((v shr i) and 1 == 1) '1' else '0') }
        put(0, 3); put(0, 4)                 // SCE, element tag 0
        put(100, 8)                          // global_gain
        put(0, 1); put(0, 2); put(0, 1); put(0, 6); put(0, 1)   // ics_info: long window, max_sfb 0
        put(0, 3)                            // no pulse, TNS or gain control data
        val fill = 120
        put(6, 3); put(15, 4); put(fill - 14, 8)   // FIL element, escaped count
        put(0, 8)                            // EXT_FILL + fill nibble
        repeat(fill - 1) { put(0xA5, 8) }
        put(7, 3)                            // END
        while (bits.length % 8 != 0) bits.append('0')
        ByteArray(bits.length / 8) { bits.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
    }

    /** RTP (RFC 3640, AAC-hbr) over the RTSP connection, one access unit per packet, in real time. */
    private fun sendAac(out: OutputStream, interleaved: Int, playing: () -> Boolean) {
        var seq = 0
        var ts = 0L
        while (playing()) {
            val au = silentFrame
            val p = ByteBuffer.allocate(16 + au.size)
            p.put(0x80.toByte()).put((0x80 or AAC_PT).toByte()).putShort(seq++.toShort())
                .putInt(ts.toInt()).putInt(0x1234abcd)
            p.putShort(16).putShort((au.size shl 3).toShort()).put(au)
            val pkt = p.array()
            synchronized(out) {
                out.write(byteArrayOf('$'.code.toByte(), interleaved.toByte(),
                    (pkt.size shr 8).toByte(), pkt.size.toByte()))
                out.write(pkt)
                out.flush()
            }
            ts += 1024
            Thread.sleep(1024L * 1000 / AAC_RATE)
        }
    }
}
