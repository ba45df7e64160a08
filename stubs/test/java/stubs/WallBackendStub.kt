// Stand-in for the wall backend server (https://wall-backend.example), which this machine lacks.
// It is a stand-in, not the real server: it listens on loopback with the certificate in the
// keystore named by the system property "stubs.keystore" (PKCS12, password "changeit"), keeps
// devices, tokens and sessions in memory and the segments it receives on disk, and answers
// from that state. Endpoints: self-enroll, checkin, sessions, segments, tailscale-test-key,
// speedtest, downloads (manifest + APK from a folder), healthz and the publish WebSocket.
package stubs

import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ServerSocketFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.conscrypt.Conscrypt
import org.json.JSONArray
import org.json.JSONObject

class WallBackendStub(
    /** Received segments are stored under dataDir/segments/<device>/<session>/<seq>.mp4. */
    private val dataDir: File,
    /** Holds kii-lecture-camera.apk (and optionally release.properties: version_code, version_name). */
    private val downloadsDir: File? = null,
    private val port: Int = 443,
    private val address: String = "127.0.0.1",
) {
    class Device(val id: String, val hardwareId: String, var displayName: String, var token: String)
    class Segment(val deviceId: String, val sessionId: String, val sequence: Int,
                  val durationMs: Long, val sha256: String, val file: File)
    private class Release(val versionCode: Int, val versionName: String, val apk: File,
                          val size: Long, val sha256: String)

    /** Check-in answers. */
    @Volatile var segmentSeconds = 60
    @Volatile var iceServers = JSONArray()
    /** Handed out by tailscale-test-key; null answers 404. */
    @Volatile var tailscaleAuthKey: String? = System.getProperty("stubs.tailscale.authkey")
    /** False: the server can't be reached (every connection is dropped), as when the school's
     *  internet is down; what it keeps stays. */
    @Volatile var answering = true
        set(value) { field = value; if (!value) publishers.values.forEach { it.cancel() } }

    private val devices = ConcurrentHashMap<String, Device>()
    private val sessions = ConcurrentHashMap<String, MutableSet<String>>()
    private val received = ArrayList<Segment>()
    private val sessionLog = ArrayList<String>()
    private val checkinLog = ArrayList<JSONObject>()
    private val publishers = ConcurrentHashMap<String, WebSocket>()
    private val publishLog = ArrayList<JSONObject>()
    @Volatile private var release: Release? = null
    private val random = SecureRandom()
    private val server = MockWebServer()
    /** When this connection's thread first read bytes of the request now being answered. */
    private val readStart = ThreadLocal<Long>()

    fun start(): WallBackendStub {
        val path = System.getProperty("stubs.keystore") ?: error("stubs.keystore is not set")
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(path).use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "changeit".toCharArray())
        // Conscrypt's TLS: under Robolectric Conscrypt is the first provider, and the JDK's own
        // TLS then fails to initialise.
        val tls = SSLContext.getInstance("TLS", Conscrypt.newProvider())
        tls.init(kmf.keyManagers, null, null)
        server.useHttps(tls.socketFactory, false)
        server.protocolNegotiationEnabled = false
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.serverSocketFactory = TimedServerSockets()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (answering) handle(request) else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            // Read for each new connection before its TLS handshake.
            override fun peek(): MockResponse =
                if (answering) super.peek() else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        }
        downloadsDir?.let { File(it, "release.properties") }?.takeIf { it.isFile }?.let { f ->
            val p = Properties().apply { f.inputStream().use { load(it) } }
            publish(p.getProperty("version_code").trim().toInt(), p.getProperty("version_name").trim())
        }
        server.start(InetAddress.getByName(address), port)
        return this
    }

    fun stop() {
        publishers.values.forEach { it.close(1001, "server stopping") }
        server.shutdown()
    }

    // ---- for tests and the run ----

    fun device(hardwareId: String): Device? = devices.values.firstOrNull { it.hardwareId == hardwareId }
    fun segments(): List<Segment> = synchronized(received) { received.toList() }
    /** Session ids in the order they were created (a re-created session appears again). */
    fun sessionsCreated(): List<String> = synchronized(sessionLog) { sessionLog.toList() }
    fun checkins(): List<JSONObject> = synchronized(checkinLog) { checkinLog.toList() }
    /** Drops every session, as a server that lost its session records would. */
    fun forgetSessions() = sessions.clear()

    /** Publishes the APK in downloadsDir as a release: size and SHA-256 are taken from the file now. */
    fun publish(versionCode: Int, versionName: String, apkName: String = "kii-lecture-camera.apk") {
        val apk = File(requireNotNull(downloadsDir) { "no downloads folder" }, apkName)
        release = Release(versionCode, versionName, apk, apk.length(), sha256(apk.readBytes()))
    }

    fun publisherConnected(deviceId: String): Boolean = publishers.containsKey(deviceId)
    fun publishMessages(): List<JSONObject> = synchronized(publishLog) { publishLog.toList() }
    /** A viewer asks to watch [deviceId]'s stream. */
    fun sendWatchRequest(deviceId: String, sessionKey: String): Boolean =
        sendToPublisher(deviceId, JSONObject().put("type", "watch-request").put("session_key", sessionKey))
    /** Relays a viewer's answer / ice-candidate / end to the publisher. */
    fun sendToPublisher(deviceId: String, message: JSONObject): Boolean =
        publishers[deviceId]?.send(message.toString()) ?: false

    // ---- HTTP ----

    @Synchronized
    private fun handle(req: RecordedRequest): MockResponse {
        val started = readStart.get() ?: System.currentTimeMillis()
        readStart.remove()
        // MockWebServer keeps every request; drop them, the state below is what is kept.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val url = req.requestUrl ?: return problem(400, "BAD_REQUEST")
        val p = url.pathSegments
        val method = req.method
        return try {
            when {
                method == "GET" && p == listOf("healthz") -> json(200, JSONObject().put("status", "ok"))
                method == "POST" && p == listOf("api", "v1", "devices", "self-enroll") -> selfEnroll(req)
                p.size == 5 && p[0] == "api" && p[1] == "v1" && p[2] == "devices" -> {
                    val device = devices[p[3]]?.takeIf { req.getHeader("Authorization") == "Bearer ${it.token}" }
                        ?: return problem(401, "UNAUTHORIZED").also { req.body.clear() }
                    when {
                        method == "POST" && p[4] == "checkin" -> checkin(device, req)
                        method == "POST" && p[4] == "sessions" -> createSession(device, req)
                        method == "POST" && p[4] == "segments" -> segment(device, req)
                        method == "GET" && p[4] == "tailscale-test-key" -> tailscaleAuthKey
                            ?.let { json(200, JSONObject().put("auth_key", it)) }
                            ?: problem(404, "NO_TAILSCALE_KEY")
                        method == "POST" && p[4] == "speedtest" -> {
                            val bytes = req.body.size
                            req.body.clear()
                            json(200, JSONObject().put("bytes", bytes)
                                .put("server_millis", System.currentTimeMillis() - started))
                        }
                        else -> problem(404, "NOT_FOUND")
                    }
                }
                method == "GET" && p.size == 2 && p[0] == "downloads" -> download(p[1])
                method == "GET" && p.size == 3 && p[0] == "ws" && p[1] == "publish" -> publishSocket(p[2], url.queryParameter("token"))
                else -> problem(404, "NOT_FOUND")
            }
        } catch (e: Exception) {
            problem(400, "BAD_REQUEST: ${e.message}")
        }
    }

    private fun selfEnroll(req: RecordedRequest): MockResponse {
        val body = JSONObject(req.body.readUtf8())
        val hardwareId = body.optString("hardware_id")
        val name = body.optString("display_name")
        if (hardwareId.isBlank() || name.isBlank()) return problem(400, "hardware_id and display_name are required")
        // The same hardware keeps its device id; a fresh token replaces the old one.
        val device = device(hardwareId)
            ?: Device("dev-${devices.size + 1}", hardwareId, name, "").also { devices[it.id] = it }
        device.displayName = name
        device.token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        return json(201, JSONObject().put("device_id", device.id).put("token", device.token)
            .put("display_name", device.displayName))
    }

    private fun checkin(device: Device, req: RecordedRequest): MockResponse {
        val body = JSONObject(req.body.readUtf8().ifBlank { "{}" })
        synchronized(checkinLog) { checkinLog.add(body.put("device_id", device.id)) }
        return json(200, JSONObject().put("segment_seconds", segmentSeconds).put("ice_servers", iceServers))
    }

    private fun createSession(device: Device, req: RecordedRequest): MockResponse {
        val body = JSONObject(req.body.readUtf8())
        val sid = body.optString("session_id")
        if (sid.isBlank() || body.optString("started_at").isBlank()) return problem(400, "session_id and started_at are required")
        val known = sessions.getOrPut(device.id) { ConcurrentHashMap.newKeySet() }
        if (!known.add(sid)) return json(200, JSONObject().put("session_id", sid))
        synchronized(sessionLog) { sessionLog.add(sid) }
        return json(201, JSONObject().put("session_id", sid))
    }

    private fun segment(device: Device, req: RecordedRequest): MockResponse {
        val boundary = req.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return problem(400, "multipart body expected")
        var metadata: JSONObject? = null
        var bytes: ByteArray? = null
        MultipartReader(req.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                when (name) {
                    "metadata" -> metadata = JSONObject(part.body.readUtf8())
                    "file" -> bytes = part.body.readByteArray()
                    else -> part.body.readByteArray()
                }
            }
        }
        val meta = metadata ?: return problem(400, "metadata part missing")
        val data = bytes ?: return problem(400, "file part missing")
        val sid = meta.optString("session_id")
        if (sessions[device.id]?.contains(sid) != true) return problem(400, "SESSION_NOT_FOUND")
        val sha = sha256(data)
        if (!sha.equals(meta.optString("sha256"), ignoreCase = true)) return problem(400, "SHA256_MISMATCH")
        val seq = meta.getInt("sequence")
        val out = File(dataDir, "segments/${device.id}/$sid/$seq.mp4")
        out.parentFile!!.mkdirs()
        out.writeBytes(data)
        synchronized(received) { received.add(Segment(device.id, sid, seq, meta.optLong("duration_ms"), sha, out)) }
        return json(201, JSONObject().put("session_id", sid).put("sequence", seq).put("bytes", data.size))
    }

    private fun download(name: String): MockResponse {
        val r = release ?: return problem(404, "NO_RELEASE")
        if (name == "kii-lecture-camera.json") {
            return json(200, JSONObject().put("version_code", r.versionCode).put("version_name", r.versionName)
                .put("size", r.size).put("sha256", r.sha256).put("url", "/downloads/${r.apk.name}"))
        }
        // Served as it is on disk now, which may differ from what was published.
        if (name != r.apk.name || !r.apk.isFile) return problem(404, "NOT_FOUND")
        return MockResponse().setResponseCode(200)
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().apply { r.apk.inputStream().use { readFrom(it) } })
    }

    private fun publishSocket(deviceId: String, token: String?): MockResponse {
        val device = devices[deviceId]
        if (device == null || token != device.token) return problem(401, "UNAUTHORIZED")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                publishers.put(deviceId, webSocket)?.close(1000, "replaced")
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                synchronized(publishLog) { publishLog.add(msg) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                publishers.remove(deviceId, webSocket)
                webSocket.close(1000, null)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                publishers.remove(deviceId, webSocket)
            }
        })
    }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun problem(code: Int, message: String) = json(code, JSONObject().put("error", message))

    private fun sha256(data: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /** Server sockets whose connections note when the request being read began to arrive. */
    private inner class TimedServerSockets : ServerSocketFactory() {
        override fun createServerSocket(): ServerSocket = object : ServerSocket() {
            override fun accept(): Socket = TimedSocket().also { implAccept(it) }
        }
        override fun createServerSocket(port: Int): ServerSocket = createServerSocket(port, 50)
        override fun createServerSocket(port: Int, backlog: Int): ServerSocket = createServerSocket(port, backlog, null)
        override fun createServerSocket(port: Int, backlog: Int, addr: InetAddress?): ServerSocket =
            createServerSocket().apply { bind(InetSocketAddress(addr, port), backlog) }
    }

    private inner class TimedSocket : Socket() {
        private var timed: InputStream? = null
        private fun plain(): InputStream = super.getInputStream()
        override fun getInputStream(): InputStream = timed ?: object : FilterInputStream(plain()) {
            override fun read(b: ByteArray, off: Int, len: Int): Int =
                super.read(b, off, len).also { if (it > 0 && readStart.get() == null) readStart.set(System.currentTimeMillis()) }
        }.also { timed = it }
    }
}
