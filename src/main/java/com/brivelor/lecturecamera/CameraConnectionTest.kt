/*
 * Diagnoses whether the tablet can reach and sign in to an RTSP camera, reporting each finding as
 * a Step through a callback while running on the IO dispatcher. run first checks the tablet's own
 * IPv4 addresses and Ethernet transport against the camera's subnet, then probes the RTSP port
 * over TCP and stops early if it is closed. Otherwise describe opens one socket, sends an
 * unauthenticated DESCRIBE, and on a 401 answers the Digest or Basic challenge with a second
 * DESCRIBE on the same connection. readResponse parses each reply, and describeSdp summarises the
 * video section of a successful one.
 */
package com.brivelor.lecturecamera

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import com.brivelor.lecturecamera.WallBackendStore.CAMERA_RTSP_PATH
import com.brivelor.lecturecamera.WallBackendStore.CAMERA_RTSP_PORT
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the connection to the camera in stages: local network -> TCP port -> RTSP -> authentication.
 */
object CameraConnectionTest {

    enum class Status { OK, FAIL, WARN, INFO }

    data class Step(val status: Status, val title: String, val detail: String)

    /**
     * Applies separately to every connect attempt, so a fully unreachable camera costs about two
     * timeouts in run: one for the RTSP port and one for port 80.
     */
    private const val CONNECT_TIMEOUT_MS = 3000
    /**
     * Set as the socket read timeout in describe, so a camera that accepts the connection but
     * never replies makes a read throw, and run reports that as a failed handshake.
     */
    private const val READ_TIMEOUT_MS = 5000

    /**
     * Runs the complete connection test sequence, reporting each result through [onStep].
     */
    suspend fun run(
        context: Context,
        cameraIp: String,
        user: String,
        password: String,
        onStep: (Step) -> Unit
    ) = withContext(Dispatchers.IO) {

        // Step 1: Check basic network configuration (IP/Subnet)
        checkLocalNetwork(context, cameraIp, onStep)

        // Step 2: TCP Port Check (RTSP Port 554)
        if (!tcpOpen(cameraIp, CAMERA_RTSP_PORT)) {
            // Diagnosis: does the camera's web port answer at least?
            val webReachable = tcpOpen(cameraIp, 80)
            // The port 80 probe only decides which failure message to show; it never lets the test
            // continue.
            onStep(if (webReachable) {
                Step(Status.FAIL, "RTSP port 554 closed", "Something answers at $cameraIp on port 80 (likely the camera's web page), but RTSP is not reachable. Check that RTSP is enabled on the camera and uses port 554.")
            } else {
                Step(Status.FAIL, "Camera not reachable at $cameraIp", "No answer on port 554 or 80 within 3s. Check the IP, that the camera is powered, and that this tablet is on the camera's network.")
            })
            // Stops here so no DESCRIBE is attempted against a closed port.
            return@withContext
        }
        onStep(Step(Status.OK, "Camera reachable", "$cameraIp answers on RTSP port 554."))

        // Step 3: Protocol & Auth Test
        try {
            // describe throws on a timeout or a reply that is not RTSP; the catch below turns that
            // into a single FAIL step.
            val result = describe(cameraIp, user, password)
            // When the camera challenged, this is the code of the authenticated second request;
            // otherwise it is the code of the first.
            when (result.code) {
                200 -> {
                    // A null scheme means the camera answered 200 without asking for credentials.
                    onStep(Step(Status.OK, "Login OK", "Signed in as \"$user\" (${result.authScheme ?: "no auth"}) and the stream path exists."))
                    onStep(Step(Status.OK, "Stream found", describeSdp(result.body)))
                }
                401 -> onStep(Step(Status.FAIL, "Login rejected", "The camera refused user \"$user\"${result.authScheme?.let { " ($it)" } ?: ""}. Check the username and password. Note: after several failed logins a Hikvision camera locks this tablet out for about 30 minutes and refuses even the right password."))
                403 -> onStep(Step(Status.FAIL, "Access denied (403)", "Login accepted but this user may not view the stream. Check the user's permissions on the camera."))
                404 -> onStep(Step(Status.FAIL, "Stream not found (404)", "Logged in, but /Streaming/Channels/101 doesn't exist on this camera -- it may not be a Hikvision, or channel 101 is disabled."))
                else -> onStep(Step(Status.FAIL, "Unexpected reply", "RTSP ${result.code} ${result.reason}"))
            }
        } catch (e: Exception) {
            onStep(Step(Status.FAIL, "RTSP handshake failed", e.message ?: e.javaClass.simpleName))
        }
    }

    // ---- low-level checks ----

    private fun checkLocalNetwork(context: Context, cameraIp: String, onStep: (Step) -> Unit) {
        val subnet = cameraIp.substringBeforeLast('.') + "."
        val addrs = mutableListOf<Pair<String, String>>()
        try {
            // A null interface list is treated as empty rather than failing.
            val ifaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (a in iface.inetAddresses.toList()) {
                    // Only IPv4 addresses are kept, and one with a null host address is skipped.
                    if (a is Inet4Address) addrs += iface.name to (a.hostAddress ?: continue)
                }
            }
        } catch (_: Exception) {}

        // Any failure while querying networks counts as no Ethernet link.
        val hasEthernet = try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            cm.allNetworks.any { n ->
                cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            }
        } catch (_: Exception) { false }

        val summary = if (addrs.isEmpty()) "none" else addrs.joinToString(", ") { "${it.first} ${it.second}" }
        val onCameraSubnet = addrs.firstOrNull { it.second.startsWith(subnet) }
        val eth = if (hasEthernet) "Ethernet link: yes" else "Ethernet link: none detected"

        onStep(if (onCameraSubnet != null) {
            Step(Status.OK, "Tablet is on ${subnet}x", "Using ${onCameraSubnet.first} ${onCameraSubnet.second}. All addresses: $summary. $eth.")
        } else {
            Step(Status.WARN, "Tablet has no ${subnet}x address",
                "Addresses: $summary. $eth. The camera network has no DHCP, so the tablet needs a static IP on ${subnet}x (e.g. ${subnet}50, mask 255.255.255.0) on the connection that reaches the camera.")
        })
    }

    /**
     * The socket is closed either way, and any exception, including a timeout or an unresolvable
     * host, reports the port as closed.
     */
    private fun tcpOpen(host: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
        true
    } catch (_: Exception) { false }

    // ---- RTSP DESCRIBE with digest or basic auth ----

    private class DescribeResult(val code: Int, val reason: String, val body: String, val authScheme: String?)

    private fun describe(ip: String, user: String, pass: String): DescribeResult {
        val url = "rtsp://$ip:$CAMERA_RTSP_PORT$CAMERA_RTSP_PATH"
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, CAMERA_RTSP_PORT), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            val out = socket.getOutputStream()
            val input = BufferedInputStream(socket.getInputStream())
            // Shared by the nested send, so the first request carries CSeq 1 and the retry CSeq 2.
            var cseq = 1

            fun send(authHeader: String?): RtspResponse {
                val sb = StringBuilder()
                sb.append("DESCRIBE $url RTSP/1.0\r\n")
                sb.append("CSeq: ${cseq++}\r\n")
                sb.append("Accept: application/sdp\r\n")
                sb.append("User-Agent: KII-Lecture-Camera/${BuildConfig.VERSION_NAME}\r\n")
                if (authHeader != null) sb.append("Authorization: $authHeader\r\n")
                sb.append("\r\n")
                // Request bytes are encoded as ISO-8859-1 to match how readLine turns each reply
                // byte back into a char.
                out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
                out.flush()
                // Reads the reply synchronously on the same connection, so the authenticated retry
                // reuses this socket.
                return readResponse(input)
            }

            val first = send(null)
            // Any non-401 first reply is final and carries no auth scheme.
            if (first.code != 401) return DescribeResult(first.code, first.reason, first.body, null)

            val challenges = first.headers("WWW-Authenticate")
            // Digest is chosen over Basic whenever the camera offers both.
            val digest = challenges.firstOrNull { it.trim().startsWith("Digest", ignoreCase = true) }
            val basic = challenges.firstOrNull { it.trim().startsWith("Basic", ignoreCase = true) }
            if (digest == null && basic == null) {
                // Reported as a 401 so run shows it as a rejected login, with the offered
                // challenges in the reason.
                return DescribeResult(401, "Unsupported auth: ${challenges.joinToString()}", "", null)
            }

            val authHeader: String
            val scheme: String
            if (digest != null) {
                authHeader = digestAuth(digest, user, pass, "DESCRIBE", url); scheme = "Digest"
            } else {
                val token = Base64.encodeToString("$user:$pass".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                authHeader = "Basic $token"; scheme = "Basic"
            }
            val second = send(authHeader)
            return DescribeResult(second.code, second.reason, second.body, scheme)
        }
    }

    private fun digestAuth(challenge: String, user: String, pass: String, method: String, uri: String): String {
        // Drops the scheme word, then matches key=value or key="quoted value"; for an unquoted
        // value group 2 is empty and group 3 is used. Keys are lowercased.
        val params = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]+))""").findAll(challenge.substringAfter(' '))
            .associate { m -> m.groupValues[1].lowercase() to (m.groupValues[2].ifEmpty { m.groupValues[3] }) }
        val realm = params["realm"].orEmpty()
        val nonce = params["nonce"].orEmpty()
        // Only the "auth" option is selected; a challenge offering just other qop values falls
        // through to the form without qop.
        val qop = params["qop"]?.split(',')?.map { it.trim() }?.firstOrNull { it == "auth" }

        // HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), both as lowercase hex.
        val ha1 = md5("$user:$realm:$pass")
        val ha2 = md5("$method:$uri")
        return if (qop != null) {
            // The count stays fixed because only one authenticated request is sent per challenge.
            val nc = "00000001"
            // A client nonce made from the first 16 hex characters of a hash of the current
            // nanoTime.
            val cnonce = md5(System.nanoTime().toString()).take(16)
            val response = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")
            val opaque = params["opaque"]?.let { ", opaque=\"$it\"" } ?: ""
            "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", qop=$qop, nc=$nc, cnonce=\"$cnonce\", response=\"$response\"$opaque"
        } else {
            // Without qop, the response is MD5(HA1:nonce:HA2).
            val response = md5("$ha1:$nonce:$ha2")
            val opaque = params["opaque"]?.let { ", opaque=\"$it\"" } ?: ""
            "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\"$opaque"
        }
    }

    /**
     * Always 32 lowercase hex characters.
     */
    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.ISO_8859_1))
            .joinToString("") { "%02x".format(it) }

    private class RtspResponse(
        val code: Int, val reason: String, val headers: List<Pair<String, String>>, val body: String
    ) {
        /**
         * Case-insensitive match, returning only the first value; headers returns every value,
         * which matters when a camera sends several WWW-Authenticate lines.
         */
        fun header(name: String) = headers.firstOrNull { it.first.equals(name, true) }?.second
        fun headers(name: String) = headers.filter { it.first.equals(name, true) }.map { it.second }
    }

    /**
     * Reads one byte at a time until LF or end of stream, dropping CR, so "Content-Length: 42\r\n"
     * becomes "Content-Length: 42". At end of stream it returns whatever was read, possibly "".
     */
    private fun readLine(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val b = input.read(); if (b == -1 || b == '\n'.code) break
            if (b != '\r'.code) sb.append(b.toChar())
        }
        return sb.toString()
    }

    private fun readResponse(input: InputStream): RtspResponse {
        val status = readLine(input)
        // The limit of 3 keeps a reason with spaces whole, e.g. "RTSP/1.0 404 Not Found" gives
        // ["RTSP/1.0", "404", "Not Found"].
        val parts = status.split(' ', limit = 3)
        if (parts.size < 2 || !parts[0].startsWith("RTSP/"))
            throw IllegalStateException("Not an RTSP reply: \"${status.take(60)}\"")
        val code = parts[1].toIntOrNull() ?: throw IllegalStateException("Bad RTSP status line: \"$status\"")
        val headers = mutableListOf<Pair<String, String>>()
        while (true) {
            // A blank line ends the headers; end of stream also yields "" and stops the loop.
            val line = readLine(input); if (line.isEmpty()) break
            val i = line.indexOf(':')
            // Lines without a colon, or starting with one, are ignored.
            if (i > 0) headers += line.substring(0, i).trim() to line.substring(i + 1).trim()
        }
        val resp = RtspResponse(code, if (parts.size > 2) parts[2] else "", headers, "")
        // A missing or non-numeric Content-Length means no body is read.
        val len = resp.header("Content-Length")?.toIntOrNull() ?: 0
        if (len <= 0) return resp
        val buf = ByteArray(len); var read = 0
        while (read < len) {
            // If the stream ends early, the body is cut to the bytes actually received.
            val n = input.read(buf, read, len - read); if (n == -1) break; read += n
        }
        return RtspResponse(code, resp.reason, headers, String(buf, 0, read, Charsets.ISO_8859_1))
    }

    private fun describeSdp(sdp: String): String {
        val lines = sdp.lines().map { it.trim() }
        val videoStart = lines.indexOfFirst { it.startsWith("m=video") }
        if (videoStart == -1) return "Camera answered, but its reply didn't describe a video track."
        // The video section runs from just after "m=video" up to the next "m=" line or the end.
        val video = lines.drop(videoStart + 1).takeWhile { !it.startsWith("m=") }
        // "a=rtpmap:96 H264/90000" gives "H264".
        val codec = video.firstOrNull { it.startsWith("a=rtpmap:") }?.substringAfter(' ')?.substringBefore('/')
        // "a=x-dimensions:1920,1080" gives "1920x1080"; failing that, "a=framesize:96 1920-1080"
        // gives the same.
        val dims = video.firstOrNull { it.startsWith("a=x-dimensions:") }?.substringAfter(':')?.replace(',', 'x')
            ?: video.firstOrNull { it.startsWith("a=framesize:") }?.substringAfter(' ')?.replace('-', 'x')
        // "a=framerate:25" gives "25", shown as "25 fps".
        val fps = video.firstOrNull { it.startsWith("a=framerate:") }?.substringAfter(':')

        val bits = listOfNotNull(
            codec?.let { "codec $it" },
            dims,
            fps?.let { "$it fps" }
        )
        // The hint is added only when a codec was found and it is not H264, compared
        // case-insensitively.
        val hvWarn = if (codec != null && !codec.equals("H264", true))
            " If recording from this camera fails, try setting its main stream to H.264." else ""
        return (if (bits.isEmpty()) "Video track present." else "Video: ${bits.joinToString(", ")}.") + hvWarn
    }
}
