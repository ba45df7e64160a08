package com.brivelor.lecturecamera

import android.content.Context
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Makes a known Hikvision camera use this app's settings: H.264 main stream at
 * 2560x1440, 20 fps, variable bitrate capped at 6 Mbit/s, H.264+ off, a 640x360
 * preview stream, and no stamped clock/camera name.
 *
 * Robustness rules:
 *  - A camera is remembered per serial number once done, but a camera that
 *    REJECTED a login is blocklisted per (ip, user, pass) — new credentials
 *    re-arm it.
 *  - A setting whose node is missing from the camera's XML is skipped.
 *  - Only Digest auth is answered.
 */
object CameraProvisioner {

    private const val TAG = "CameraProvisioner"
    private const val CONFIG_VERSION = 1
    private const val PREFS = "camera_provision"

    private const val MAIN = "/ISAPI/Streaming/channels/101"
    private const val SUB = "/ISAPI/Streaming/channels/102"
    private const val TWO_WAY = "/ISAPI/System/TwoWayAudio/channels/1"
    private const val OSD = "/ISAPI/System/Video/inputs/channels/1/overlays"

    /**
     * Written on the IO thread and read from other threads.
     */
    @Volatile
    var running: Boolean = false
        private set

    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** What a sweep decided, so "already set" shows up in the logs and the UI. */
    data class Result(
        val ok: Boolean,
        val summary: String,
        val changes: List<String> = emptyList(),
        val atMs: Long = System.currentTimeMillis(),
    )

    private val BASE_RULES = listOf(
        Rule(MAIN, "Video", "videoCodecType", "H.264", "main stream codec H.264"),
        Rule(MAIN, "Video", "videoResolutionWidth", "2560", "main stream 2560 wide"),
        Rule(MAIN, "Video", "videoResolutionHeight", "1440", "main stream 1440 high"),
        Rule(MAIN, "Video", "maxFrameRate", "2000", "main stream 20 fps"),
        Rule(MAIN, "Video", "videoQualityControlType", "VBR", "main stream variable bitrate"),
        Rule(MAIN, "Video", "vbrUpperCap", "6144", "main stream max 6 Mbit/s"),
        Rule(MAIN, "SmartCodec", "enabled", "false", "main stream H.264+ off"),
        Rule(MAIN, "Audio", "enabled", "false", "main stream audio off"),
        Rule(SUB, "Video", "videoCodecType", "H.264", "preview stream codec H.264"),
        Rule(SUB, "Video", "videoResolutionWidth", "640", "preview stream 640 wide"),
        Rule(SUB, "Video", "videoResolutionHeight", "360", "preview stream 360 high"),
        Rule(OSD, "DateTimeOverlay", "enabled", "false", "date/time overlay off"),
        Rule(OSD, "channelNameOverlay", "enabled", "false", "camera name overlay off"),
    )

    /** The base rules plus the audio rules, which depend on who records the sound:
     *  camera-sound mode turns on the preview stream's audio as AAC. */
    private fun rules(sound: SoundSource): List<Rule> {
        val listen = sound == SoundSource.CAMERA
        // listOfNotNull drops the null entries. Camera-sound mode gives 13 + 3 = 16 rules, any
        // other mode 13 + 1 = 14.
        return BASE_RULES + listOfNotNull(
            Rule(SUB, "Audio", "enabled", listen.toString(),
                if (listen) "camera microphone on (preview stream)" else "preview stream audio off"),
            if (listen) Rule(SUB, "Audio", "audioCompressionType", "AAC", "camera sound as AAC") else null,
            if (listen) Rule(TWO_WAY, "TwoWayAudioChannel", "audioCompressionType", "AAC",
                "camera audio codec AAC") else null,
        )
    }

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun lastSummary(c: Context): String? = prefs(c).getString("last_summary", null)

    private fun record(c: Context, r: Result): Result {
        Log.i(TAG, r.summary + if (r.changes.isEmpty()) "" else ": " + r.changes.joinToString())
        prefs(c).edit().putString("last_summary",
            r.summary + if (r.changes.isEmpty()) "" else "\n• " + r.changes.joinToString("\n• ")
        ).apply()
        return r
    }

    /**
     * Only this hash is stored under "rejected_login", never the raw credentials. Bumping
     * CONFIG_VERSION also re-arms a blocklisted login.
     */
    private fun loginKey(ip: String, user: String, pass: String): String =
        md5("$ip|$user|$pass|$CONFIG_VERSION")

    /**
     * Suspend, run on a background coroutine. Returns null when the sweep was
     * skipped before doing anything (not needed / no camera / no network path),
     * otherwise the outcome — which is also logged and kept in [lastSummary].
     */
    suspend fun provision(context: Context, force: Boolean = false): Result? =
        withContext(Dispatchers.IO) {
            val c = context.applicationContext
            val ip = WallBackendStore.getCameraIp(c) ?: return@withContext null
            if (RecordingService.isRunning) return@withContext null   // never touch a busy camera
            // Claimed before the probe below, so a second call meanwhile returns here.
            synchronized(this@CameraProvisioner) {
                if (running) return@withContext null
                running = true
            }
            val user = WallBackendStore.getCameraUser(c)
            val pass = WallBackendStore.getCameraPassword(c)
            val key = loginKey(ip, user, pass)
            val p = prefs(c)

            try {
                // A camera that refused THIS login once isn't an "error to retry":
                // it's a password to fix. Only changed credentials re-arm it.
                if (!force && p.getString("rejected_login", null) == key) return@withContext null
                // A 1.5 s TCP probe lets an absent camera end quietly with null instead of recording
                // a failure.
                if (!tcpOpen(ip, 80)) return@withContext null

                // --- Identify the exact device (also our first real contact).
                val info = try {
                    request(ip, user, pass, "GET", "/ISAPI/System/deviceInfo", null)
                } catch (e: Exception) {
                    // Network failures are recorded but not blocklisted, so the next call tries
                    // again.
                    return@withContext record(c, Result(false,
                        "Camera setup: couldn't reach $ip (${e.message})"))
                }
                if (info.code == 401 || info.code == 403) {
                    p.edit().putString("rejected_login", key).apply()
                    return@withContext record(c, Result(false,
                        "Camera setup: the camera at $ip rejected the login. Fix it in Settings — " +
                        "not retrying automatically, so the camera doesn't lock."))
                }
                if (info.code !in 200..299) {
                    return@withContext record(c, Result(false,
                        "Camera setup: $ip answered HTTP ${info.code} — is this a Hikvision camera?"))
                }
                // A successful login clears any earlier rejection.
                p.edit().remove("rejected_login").apply()
                // Without a serial number the IP stands in as the device identity for the done
                // flag.
                val serial = tag(info.body, "serialNumber") ?: ip
                val model = tag(info.body, "model") ?: "camera"
                val sound = SoundSource.get(c)
                // Example: "ABC123|1|" plus the sound key. Changing the serial, CONFIG_VERSION or
                // sound mode makes the stored key differ, so the sweep runs again.
                val doneKey = "$serial|$CONFIG_VERSION|${sound.key}"   // a mode flip re-arms the sweep
                // This returns null even though the deviceInfo GET already reached the camera.
                if (!force && p.getString("done_$serial", null) == doneKey) return@withContext null

                // --- Per page: read, patch what differs, write back, verify.
                val changes = ArrayList<String>()
                val problems = ArrayList<String>()
                var rebootNeeded = false

                // groupBy keeps first-seen order: MAIN, SUB, OSD, then TWO_WAY in camera-sound
                // mode. Each page gets at most GET, PUT, GET.
                for ((path, pageRules) in rules(sound).groupBy { it.path }) {
                    val cur = request(ip, user, pass, "GET", path, null)
                    if (cur.code !in 200..299) {
                        problems += "couldn't read $path (HTTP ${cur.code})"
                        continue
                    }
                    // Patch locally section-by-section (pure string ops, no DOM) —
                    // everything the rules don't mention survives byte-for-byte.
                    var xml = cur.body
                    val pageChanges = ArrayList<String>()
                    for (r in pageRules) {
                        val now = valueIn(xml, r.section, r.tag)
                        // A node with the right value also produces no change and no PUT.
                        if (now != null && now != r.value) {        // missing node => unsupported, skip
                            xml = setIn(xml, r.section, r.tag, r.value)
                            pageChanges += "${r.label} (was $now)"
                        }
                    }
                    // Pages that need no change are never written.
                    if (pageChanges.isEmpty()) continue
                    val put = request(ip, user, pass, "PUT", path,
                        xml.toRequestBody("application/xml; charset=UTF-8".toMediaType()))
                    val status = tag(put.body, "statusCode")
                    // Statuses "1" and "7" count as accepted, and "7" is the one that later flags
                    // a needed restart. A 2xx reply with no statusCode element also counts as
                    // accepted.
                    if (put.code !in 200..299 || (status != null && status != "1" && status != "7")) {
                        problems += "camera refused ${pageChanges.joinToString()} " +
                            "(HTTP ${put.code}, ${tag(put.body, "subStatusCode") ?: tag(put.body, "statusString") ?: "no detail"})"
                        continue
                    }
                    if (status == "7") rebootNeeded = true
                    // Verify by reading back instead of trusting statusCode.
                    val readBack = request(ip, user, pass, "GET", path, null)
                    val after = readBack.body
                    // A failed read-back shows nothing applied, so it is a problem of its own.
                    if (readBack.code !in 200..299) {
                        problems += "could not read back ${pageChanges.joinToString()} (HTTP ${readBack.code})"
                    }
                    // Every rule of the page is checked, including ones that already matched
                    // before the PUT.
                    val notApplied = pageRules.filter {
                        val now = valueIn(after, it.section, it.tag); now != null && now != it.value
                    }
                    // On status 7 a read-back still showing old values is not counted as a
                    // problem, because the camera reported it needs a restart to finish applying
                    // them.
                    if (notApplied.isNotEmpty() && status != "7") {
                        problems += "not applied: ${notApplied.joinToString { it.label }}"
                    }
                    changes += pageChanges
                }

                // With any problem the done flag is not stored, so the next call sweeps again.
                // Changes that did succeed are still listed.
                if (problems.isNotEmpty()) {
                    return@withContext record(c, Result(false,
                        "Camera setup ($model, $ip): ${problems.size} problem(s): " +
                        problems.joinToString("; "), changes))
                }
                p.edit().putString("done_$serial", doneKey).apply()
                val head = when {
                    changes.isEmpty() -> "Camera setup ($model, $ip): already correct, nothing changed"
                    rebootNeeded -> "Camera setup ($model, $ip): ${changes.size} setting(s) changed — " +
                        "the camera needs a restart to finish applying them"
                    else -> "Camera setup ($model, $ip): ${changes.size} setting(s) changed"
                }
                return@withContext record(c, Result(true, head, changes))
            } catch (e: Exception) {
                return@withContext record(c, Result(false,
                    "Camera setup failed: ${e.message ?: e.javaClass.simpleName}"))
            } finally {
                running = false
            }
        }

    // --- ISAPI plumbing -----------------------------------------------------------

    private class Rule(val path: String, val section: String, val tag: String,
                       val value: String, val label: String)

    /** Range of the section's CONTENT (between its opening and closing tags). */
    private fun sectionRange(xml: String, section: String): IntRange? {
        /**
         * This matches the first opening tag, with or without attributes. "<Video>" and "<Video
         * version=...>" match, "<VideoX>" does not.
         */
        val open = Regex("<$section(\\s[^>]*)?>").find(xml) ?: return null
        /**
         * The content ends at the first closing tag after the opening one.
         */
        val close = xml.indexOf("</$section>", open.range.last)
        if (close < 0) return null
        /**
         * Example: for "<A><b>1</b></A>" the opening tag spans 0..2 and "</A>" starts at 11,
         * giving 3 until 11.
         */
        return (open.range.last + 1) until close
    }

    internal fun valueIn(xml: String, section: String, tag: String): String? {
        val r = sectionRange(xml, section) ?: return null
        // Only the first matching tag inside the section is read, and only text content. An empty
        // tag yields "".
        return Regex("<$tag>([^<]*)</$tag>").find(xml.substring(r))?.groupValues?.get(1)
    }

    internal fun setIn(xml: String, section: String, tag: String, value: String): String {
        val r = sectionRange(xml, section) ?: return xml
        val body = xml.substring(r)
        val patched = body.replaceFirst(Regex("<$tag>[^<]*</$tag>"), "<$tag>$value</$tag>")
        // Everything outside the section content is copied unchanged.
        return xml.substring(0, r.first) + patched + xml.substring(r.last + 1)
    }

    internal fun tag(xml: String, tag: String): String? =
        Regex("<$tag>([^<]*)</$tag>").find(xml)?.groupValues?.get(1)

    internal class Resp(val code: Int, val body: String)

    internal fun request(ip: String, user: String, pass: String, method: String, path: String,
                         body: RequestBody?): Resp {
        val url = "http://$ip$path"
        fun build(auth: String?) = Request.Builder().url(url).method(method, body)
            .apply { if (auth != null) header("Authorization", auth) }.build()

        // Every call first goes out without credentials, so an authenticated call costs two round
        // trips and sends the same body twice.
        return http.newCall(build(null)).execute().use { first ->
            if (first.code != 401) return Resp(first.code, first.body?.string().orEmpty())
            // Digest challenge -> answer it. (Basic/negotiate deliberately unsupported.)
            val challenge = first.headers("WWW-Authenticate")
                .firstOrNull { it.trim().startsWith("Digest", true) }
                ?: return Resp(401, "")
            val auth = digest(challenge, user, pass, method, path)
            http.newCall(build(auth)).execute().use { second ->
                Resp(second.code, second.body?.string().orEmpty())
            }
        }
    }

    /** RFC 2617 digest response for a GET/PUT against an ISAPI path. */
    internal fun digest(challenge: String, user: String, pass: String, method: String, uri: String): String {
        // substringAfter(' ') drops the scheme word. Values may be quoted or bare, and keys are
        // lowercased so "Realm" and "realm" match.
        val params = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))")
            .findAll(challenge.substringAfter(' '))
            .associate { it.groupValues[1].lowercase() to (it.groupValues[2].ifEmpty { it.groupValues[3] }) }
        val realm = params["realm"] ?: ""
        val nonce = params["nonce"] ?: ""
        // Only qop "auth" is used. A challenge offering only "auth-int", or no qop at all, gets
        // the older response form without nc and cnonce.
        val qop = params["qop"]?.split(',')?.map { it.trim() }?.firstOrNull { it == "auth" }
        val ha1 = md5("$user:$realm:$pass")
        val ha2 = md5("$method:$uri")
        val opaque = params["opaque"]?.let { ", opaque=\"$it\"" } ?: ""
        if (qop != null) {
            // The nonce count stays at 1 because every request answers a fresh challenge.
            val nc = "00000001"
            val cnonce = md5(System.nanoTime().toString()).take(16)
            val resp = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")
            return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", " +
                   "qop=$qop, nc=$nc, cnonce=\"$cnonce\", response=\"$resp\"$opaque"
        }
        val resp = md5("$ha1:$nonce:$ha2")
        return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", " +
               "response=\"$resp\"$opaque"
    }

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.ISO_8859_1))
            .joinToString("") { "%02x".format(it) }

    private fun tcpOpen(ip: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(ip, port), 1500) }; true
    } catch (_: Exception) { false }
}
