package com.brivelor.lecturecamera

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object TendaRouter {

    private const val PREFS = "lecture_prefs"
    private const val KEY_ADMIN_PWD = "router_admin_password"
    private const val TAG = "TendaRouter"
    /**
     * 210 s, or 3.5 minutes, of polling, with at least 3 s between tries.
     */
    private const val POLL_FOR_MS = 210_000L
    private const val POLL_MS = 3_000L

    /** The admin password typed in Settings, or "" if none was saved. */
    private fun savedPassword(c: Context): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ADMIN_PWD, "") ?: ""

    /**
     * Falls back to the built-in password when nothing was saved.
     */
    fun getAdminPassword(c: Context): String =
        savedPassword(c).ifEmpty { "<router-admin-password>" }

    fun setAdminPassword(c: Context, pwd: String) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ADMIN_PWD, pwd).apply()
    }

    private fun clearSavedPassword(c: Context) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_ADMIN_PWD).apply()
    }

    val LAN_IP: String = System.getProperty("kii.classroom_lan_ip", "192.168.1.1") // the classroom router's LAN address
    const val CAMERA_IP = "192.168.1.100"
    const val CLASSROOM_SSID = "Classroom Router"

    internal fun client(): OkHttpClient = OkHttpClient.Builder()
        .cookieJar(Jar())
        .socketFactory(HotspotSetup.wifiSockets)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Short timeouts, for polling a router that may still be restarting. */
    private fun quickClient(): OkHttpClient = OkHttpClient.Builder()
        .cookieJar(Jar())
        .socketFactory(HotspotSetup.wifiSockets)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Keeps one cookie per name: the router's session cookie. */
    private class Jar : CookieJar {
        // Keyed by name only, so a newer cookie with the same name replaces the old one. Each
        // client gets its own jar, so sessions never share cookies.
        private val cookies = HashMap<String, Cookie>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.forEach { this.cookies[it.name] = it }
        }

        // Every stored cookie is sent with every request, whatever its host, path or expiry.
        override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.values.toList()
    }

    /**
     * Thrown by login when the probe query gets the login page back.
     */
    internal class WrongPassword : Exception("wrong admin password")

    /**
     * Thrown by loginAny when every candidate was refused; ourRouterSsid catches this type
     * separately.
     */
    private class AllRejected(msg: String) : IllegalStateException(msg)

    /**
     * One logged-in browser session. The router authenticates by POSTing the
     * Base64 password to login/Auth, then a cookie ties every later goform
     * call to that session, so the whole thing runs on one cookie jar.
     */
    internal class Session(
        val http: OkHttpClient,
        val base: String,
    ) {
        /** GET <path> as JSON, with a random cache-buster appended. */
        fun get(path: String): JSONObject {
            // Uses "&" when the path already has a query, e.g. "goform/getWAN?modules=wanBasicCfg"
            // becomes "…&random=0.42".
            val sep = if (path.contains('?')) "&" else "?"
            val req = Request.Builder()
                .url("$base/$path${sep}random=${Math.random()}")
                .header("Referer", "$base/index.html")
                .build()
            val body = http.newCall(req).execute().use { it.body?.string().orEmpty() }
            // The first non-blank character being '<' marks an HTML page rather than JSON.
            if (body.trimStart().startsWith("<")) {
                // Asked for JSON and got the login page back.
                error("not logged in")
            }
            return JSONObject(body)
        }

        /** POST a form to <path>. Returns the raw reply. */
        @Throws(IOException::class)
        fun post(path: String, form: List<Pair<String, String>>,
                 referer: String = "$base/index.html"): String {
            val body = FormBody.Builder().apply {
                form.forEach { (k, v) -> add(k, v) }
            }.build()
            val req = Request.Builder()
                .url("$base/$path")
                .header("Referer", referer)
                .post(body)
                .build()
            return http.newCall(req).execute().use { it.body?.string().orEmpty() }
        }
    }

    /** Logs in at [base]; a login page in reply to the first query means the password was wrong. */
    @Throws(WrongPassword::class, IOException::class)
    internal fun login(base: String, adminPassword: String, quick: Boolean = false): Session {
        val s = Session(if (quick) quickClient() else client(), base)
        // NO_WRAP keeps line breaks out of the form field.
        val encoded = Base64.encodeToString(adminPassword.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // The reply is ignored; success is judged only by the query below.
        s.post("login/Auth", listOf("password" to encoded), "$base/login.html")
        try {
            // This query is the login check: an HTML reply raises IllegalStateException, reported
            // as WrongPassword. IOExceptions pass through unchanged.
            s.get("goform/getWifiRelay?modules=wifiRelay")
            return s
        } catch (e: IllegalStateException) {
            throw WrongPassword()
        }
    }

    /** Tries the typed password, then the built-in one; a typed one that loses to the built-in is cleared. */
    @Throws(IOException::class)
    private fun loginAny(context: Context, base: String, quick: Boolean = false): Session {
        val saved = savedPassword(context)
        val builtIn = "<router-admin-password>"
        // An empty saved password is dropped. distinct() means a typed password equal to the
        // built-in one is tried only once, costing at most one wrong try.
        val candidates = listOf(saved, builtIn).filter { it.isNotEmpty() }.distinct()
        if (candidates.isEmpty()) error("No router admin password: type it in Settings.")
        for (p in candidates) {
            try {
                val s = login(base, p, quick)
                // The built-in password won after the typed one was refused. The typed one is
                // cleared so later logins don't spend a wrong try on it first.
                if (p != saved && saved.isNotEmpty()) {
                    clearSavedPassword(context)
                    Log.i(TAG, "typed router password was rejected; built-in one worked, typed one cleared")
                }
                return s
            } catch (e: WrongPassword) {
                Log.w(TAG, "router rejected a ${if (p == saved) "typed" else "built-in"} admin password")
            }
        }
        throw AllRejected("The router rejected its admin password (typed and built-in). Note: it locks its admin page for 3 minutes after 5 wrong tries.")
    }

    private var shared: Session? = null

    /** The shared session for [base] while it still answers, else a fresh login. */
    @Synchronized
    @Throws(IOException::class)
    internal fun session(context: Context, base: String, quick: Boolean = false): Session {
        // The cached session is reused only for the same base and only if the probe still returns
        // JSON. A login page or network error falls through to a fresh login.
        shared?.takeIf { it.base == base }?.let { s ->
            if (runCatching { s.get("goform/getWifiRelay?modules=wifiRelay") }.isSuccess) return s
        }
        // The new session is cached whatever `quick` was, so later callers may get the
        // short-timeout client.
        return loginAny(context, base, quick).also { shared = it }
    }

    internal fun b64(s: String): String =
        Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** Every goform save acknowledges with a JSON errCode; 0, 100 and 101
     *  mean saved. The router can also answer an expired session with the
     *  login page instead: that must not read as success, or we'd report
     *  "saved" for changes that never happened. */
    internal fun checkSaved(reply: String, what: String) {
        if (reply.trimStart().startsWith("<"))
            error("The router logged us out before saving the $what.")
        // A missing errCode or a non-JSON reply becomes "?", which is outside the accepted set and
        // so fails.
        val code = try { JSONObject(reply).optString("errCode", "?") }
                   catch (_: Throwable) { "?" }
        if (code !in setOf("0", "100", "101"))
            error("The router refused the $what settings (error $code).")
    }

    /** LAN settings that put the router at [ip], handing out .125–.200 by DHCP. */
    internal fun lanFields(ip: String): List<Pair<String, String>> {
        val net = ip.substringBeforeLast('.') + "."
        return listOf(
            "module3" to "lanCfg",
            "lanIP" to ip,
            "lanMask" to "255.255.255.0",
            "dhcpEn" to "true",
            "lanDhcpStartIP" to net + "125",
            "lanDhcpEndIP" to net + "200",
            "lanDns1" to ip,
            "lanDns2" to "",
        )
    }

    /**
     * Only these four fields are compared; mask and DNS differences never trigger a change.
     */
    internal fun lanNeedsChange(lan: JSONObject, ip: String): Boolean {
        val net = ip.substringBeforeLast('.') + "."
        return lan.optString("lanIP") != ip ||
            lan.optString("lanDhcpStartIP") != net + "125" ||
            lan.optString("lanDhcpEndIP") != net + "200" ||
            lan.optString("dhcpEn") != "true"
    }

    /** Explains why a hotspot handing out 192.168.1.x can't be used. */
    fun clashMessage(ssid: String?): String {
        val name = ssid?.let { "\"$it\"" } ?: "This hotspot"
        return "$name gives out the same addresses as the classroom " +
            "(192.168.1.x), so the router can't reach the camera while " +
            "connected to it. Use a different phone's hotspot (or a " +
            "pocket router)."
    }

    /**
     * Drop the router off the hotspot and, if its LAN moved, put it back at
     * the classroom's address. Returns a live session, or null when the
     * router didn't come back in time. `progress` reports each step.
     */
    internal suspend fun dropHotspot(
        context: Context,
        s: Session,
        progress: (String) -> Unit,
    ): Session? {
        progress("Disconnecting the router from the hotspot…")
        // Echo the WAN fields we don't edit; an empty wanType falls back to dhcp.
        val w = runCatching { s.get("goform/getWAN?modules=wanBasicCfg").optJSONObject("wanBasicCfg") }
            .getOrNull() ?: JSONObject()
        // The default covers a missing key; ifEmpty covers a key present but empty.
        val wanType = w.optString("wanType", "dhcp")
            .ifEmpty { "dhcp" }
        // This clears every relay field, keeps the current wanType and server/service names, and
        // blanks the static and PPPoE fields.
        val off = listOf(
            "wifiRelaySSID" to "",
            "wifiRelayMAC" to "",
            "wifiRelaySecurityMode" to "none",
            "wifiRelayChannel" to "0",
            "wifiRelayPwd" to "",
            "wifiRelayType" to "disabled",
            "module1" to "wifiRelay",
            "module2" to "wanBasicCfg",
            "wanType" to wanType,
            "wanPPPoEUser" to "",
            "wanPPPoEPwd" to "",
            "wanIP" to "",
            "wanMask" to "",
            "wanGateway" to "",
            "wanDns1" to "",
            "wanDns2" to "",
            "wanServerName" to w.optString("wanServerName"),
            "wanServiceName" to w.optString("wanServiceName"),
        )
        // An IOException is swallowed here: no reply is checked, and the restart wait still runs.
        val reply = try { s.post("goform/setWAN", off) } catch (e: IOException) { null }
        reply?.let { checkSaved(it, "internet") }

        // It drops off the hotspot and restarts. Poll for it wherever it
        // answers now.
        delay(15_000)
        var back: Session? = null
        val start = System.currentTimeMillis()
        while (back == null && System.currentTimeMillis() - start < POLL_FOR_MS) {
            back = runCatching {
                session(context, "http://${HotspotSetup.routerAddress(context)}", quick = true)
            }.getOrNull()
            if (back == null) {
                // The +15 counts the fixed wait before polling, so 3 s into polling reads 18 s.
                progress("Router is restarting… (${(System.currentTimeMillis() - start) / 1000 + 15} s)")
                delay(POLL_MS)
            }
        }
        // Null after 15 s plus up to 210 s of polling without a working session.
        val cur = back ?: return null

        // Not caught: a failed read here throws out of dropHotspot.
        val lan = cur.get("goform/getSysTools?modules=lanCfg")
            .optJSONObject("lanCfg") ?: JSONObject()
        if (!lanNeedsChange(lan, LAN_IP)) return cur

        // It got handed a hotspot address on the way; put it back at the
        // classroom one so the camera can be reached again.
        progress("Putting the router back on $LAN_IP…")
        // As with setWAN, an IOException skips the check and the wait below still runs.
        val rereply = try { cur.post("goform/setSysTools", lanFields(LAN_IP)) } catch (e: IOException) { null }
        rereply?.let { checkSaved(it, "address") }

        // Changing the LAN address restarts the router again.
        delay(15_000)
        // The router is polled at LAN_IP from here, not at the gateway the phone currently sees.
        return waitForRouter("http://$LAN_IP", progress,
            "Router is restarting at $LAN_IP…")
    }

    /**
     * Bring a router that took a hotspot's addresses back to the
     * classroom's. Returns a line for the user.
     */
    suspend fun undoHotspotClash(context: Context,
                                 progress: (String) -> Unit): String =
        withContext(Dispatchers.IO) {
            val s = session(context, "http://${HotspotSetup.routerAddress(context)}", quick = true)
            val lan = s.get("goform/getSysTools?modules=lanCfg").optJSONObject("lanCfg") ?: JSONObject()
            // Nothing is sent when the LAN already matches the classroom settings.
            if (!lanNeedsChange(lan, LAN_IP))
                return@withContext "Router is at ${LAN_IP} already"
            dropHotspot(context, s, progress)
                ?: return@withContext "Sent, but couldn't confirm the router came back: check it reads ${LAN_IP} on the setup screen"
            "Router is at ${LAN_IP} again"
        }

    data class SeenNetwork(
        val ssid: String,
        val security: String,
        val signal: Int,
        val supported: Boolean,
    ) { val open get() = security.equals("none", ignoreCase = true) }

    /** Whether the router can join a network with this security mode. */
    fun securitySupported(mode: String): Boolean {
        val s = mode.lowercase()
        return when {
            // Order matters: any mode containing "wpa2" is accepted before the exclusion list is
            // checked, so "wpa2/wpa3" counts as supported. "wpa3-sae" or "wpa-eap" hit the
            // exclusions, and plain "wpa" or "wpapsk" reach the "wpa" branch.
            s.isEmpty() -> false
            "wpa2" in s || s == "none" || s.startsWith("wep") -> true
            listOf("wpa3", "sae", "owe", "eap", "802.1x", "enterprise")
                .any { it in s } -> false
            "wpa" in s -> true
            else -> false
        }
    }

    data class RelayStatus(
        val type: String,
        val ssid: String,
        val connectStatus: String,
    )

    internal fun relayStatus(s: Session): RelayStatus {
        val r = s.get("goform/getWifiRelay?modules=wifiRelay").optJSONObject("wifiRelay") ?: JSONObject()
        return RelayStatus(
            r.optString("wifiRelayType"),
            r.optString("wifiRelaySSID"),
            r.optString("wifiRelayConnectStatus"),
        )
    }

    /**
     * Only type "wisp" counts as using a hotspot uplink.
     */
    fun describe(st: RelayStatus): String = when {
        st.type != "wisp" ->
            "Router uplink mode: ${st.type.ifEmpty { "unknown" }} (not joined to a hotspot)"
        st.connectStatus == "bridgeSuccess" -> "Router is joined to \"${st.ssid}\""
        st.connectStatus == "pwdError" -> "Router can't join \"${st.ssid}\": wrong hotspot password"
        else -> "Router is set to \"${st.ssid}\" but not connected " +
            "(${st.connectStatus.ifEmpty { "unknown" }}). Is the hotspot on?"
    }

    /** The hotspots the router can see right now, strongest first,
     *  deduplicated by name. One retry if the first scan comes back empty. */
    suspend fun scanNetworks(context: Context): Result<List<SeenNetwork>> =
        withContext(Dispatchers.IO) {
            val base = "http://${HotspotSetup.routerAddress(context)}"
            fun scan(s: Session): JSONObject? =
                runCatching {
                    s.get("goform/getWifiSignal?modules=wifiList").optJSONObject("wifiList")
                }.getOrNull()?.takeIf {
                    // A scan counts only if S10 is present and errCode isn't "1". Otherwise null
                    // triggers the single retry below.
                    it.optJSONArray("S10") != null && it.optString("errCode") != "1"
                }
            val wl = runCatching {
                // reuse the cached session: every rejected login counts, and
                // 5 of them lock the router's admin page for 3 minutes
                val s = session(context, base, quick = true)
                // If the retry is also null, the whole scan is a failure.
                scan(s) ?: run { delay(4000); scan(s) }
            }.getOrNull() ?: return@withContext Result.failure(IllegalStateException(
                if (HotspotSetup.onWifi(context)) "Couldn't scan: the router didn't answer"
                else "Could not scan networks"))
            val s10 = wl.getJSONArray("S10")
            val s11 = wl.optJSONArray("S11")
            val raw = (0 until s10.length()).mapNotNull { i ->
                val ssid = s10.optString(i).takeIf { it.isNotBlank() } ?: return@mapNotNull null
                SeenNetwork(
                    ssid = ssid,
                    security = s11?.optString(i).orEmpty(),
                    signal = s11?.optInt(i) ?: 0,
                    supported = securitySupported(s11?.optString(i).orEmpty()),
                )
            }
            // groupBy never yields an empty group, so maxByOrNull always returns a value. Each
            // name keeps its strongest entry.
            Result.success(raw
                .groupBy { it.ssid }
                .map { (_, same) -> same.maxByOrNull { it.signal }!! }
                .sortedByDescending { it.signal })
        }

    /** A warning when the router isn't at the classroom address, else null. */
    fun addressWarning(context: Context): String? {
        if (!HotspotSetup.onWifi(context)) return null
        val ip = HotspotSetup.routerAddress(context)
        // Any gateway other than LAN_IP is warned about; off Wi-Fi there is no warning.
        if (ip == LAN_IP) return null
        return "The router is at $ip instead of $LAN_IP, so the camera can't be reached. " +
            "This happens when it joins a hotspot that gives out the classroom's addresses (192.168.1.x)."
    }

    /** A one-line report of the router's uplink. */
    suspend fun status(context: Context): String =
        withContext(Dispatchers.IO) {
            // When the warning applies, the router is not queried.
            addressWarning(context) ?: try {
                describe(relayStatus(
                    session(context, "http://${HotspotSetup.routerAddress(context)}", quick = true)))
            } catch (e: Exception) {
                "Router not answering: ${e.message}"
            }
        }

    /** Which network the phone's Wi-Fi leads to. */
    sealed class WifiState {
        object Classroom : WifiState()
        data class NewRouter(val ssid: String) : WifiState()
        data class Other(val ssid: String?) : WifiState()
    }

    suspend fun wifiState(context: Context): WifiState = withContext(Dispatchers.IO) {
        when (val ssid = ourRouterSsid(context)) {
            // Null covers both no answer and a router that refused every password.
            null -> WifiState.Other(null)
            CLASSROOM_SSID -> WifiState.Classroom
            else -> WifiState.NewRouter(ssid)
        }
    }

    /** The SSID of the router at the current gateway, cached for a minute;
     *  null when it can't be asked. */
    internal fun ourRouterSsid(context: Context): String? {
        val gw = HotspotSetup.routerAddress(context)
        val entry = ownSsidCache
        if (entry != null) {
            val (cached, ssid, at) = entry
            // The cache holds only for the same gateway and for 60 s. A null SSID after
            // AllRejected is cached too, but other failures return before caching and are retried
            // next call.
            if (cached == gw && System.currentTimeMillis() - at < 60_000)
                return ssid
        }
        val builtIn = "<router-admin-password>"
        // A gateway that rejected every password is never asked again while the process lives, so
        // no further wrong tries are spent on it.
        if (gw in wrongPasswordRouters || builtIn.isEmpty()) return null
        var ssid: String? = null
        try {
            // Not quick, so this uses the full 5 s connect and 20 s read timeouts.
            ssid = session(context, "http://$gw")
                .get("goform/getWifi?modules=wifiBasicCfg")
                .optJSONObject("wifiBasicCfg")?.optString("wifiSSID")
        } catch (_: AllRejected) {
            wrongPasswordRouters.add(gw)
        } catch (_: Exception) {
            return null
        }
        ownSsidCache = Triple(gw, ssid, System.currentTimeMillis())
        return ssid
    }

    /** Router addresses that rejected every admin password we know, so we
     *  stop retrying them (wrong tries lock the router's admin page). */
    private val wrongPasswordRouters = HashSet<String>()

    /** ourRouterSsid memo: router address, its SSID, and when it was read. */
    private var ownSsidCache: Triple<String, String?, Long>? = null

    /**
     * Poll a router address until the admin password logs in, reporting
     * the wait. Null if nothing answered in ~3.5 minutes.
     */
    internal suspend fun waitForRouter(base: String,
                                       progress: (String) -> Unit,
                                       what: String): Session? {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < POLL_FOR_MS) {
            // Only the built-in password is tried here, never the one typed in Settings.
            // WrongPassword means the router answered and refused, so polling stops with an error
            // rather than spending more wrong tries. Any other exception means it is not up yet.
            try { return login(base, "<router-admin-password>", quick = true) }
            catch (e: WrongPassword) {
                error("The router didn't accept the admin password it was just given.")
            } catch (e: Exception) { /* still booting */ }
            // The elapsed time excludes the 15 s wait callers make before polling.
            progress("$what (${(System.currentTimeMillis() - start) / 1000} s)")
            delay(POLL_MS)
        }
        return null
    }

    /** The Wi-Fi name of the router the phone is on. */
    suspend fun newRouterSsid(context: Context): String =
        withContext(Dispatchers.IO) {
            session(context, "http://${HotspotSetup.routerAddress(context)}", quick = true)
                .get("goform/getWifi?modules=wifiBasicCfg")
                .optJSONObject("wifiBasicCfg")?.optString("wifiSSID").orEmpty()
        }

    /** Completes the router's first-run wizard: DHCP WAN, current Wi-Fi, local time zone. */
    @Throws(IOException::class)
    internal fun finishWizard(s: Session) {
        val wz = s.get("goform/getWizard?modules=wifiBasicCfg,wanBasicCfg")
        val wifi = wz.optJSONObject("wifiBasicCfg") ?: JSONObject()
        val wan = wz.optJSONObject("wanBasicCfg") ?: JSONObject()
        // Integer division truncates toward zero: UTC+5:30 is 19,800,000 ms and gives 5, and
        // UTC-3:30 gives -3. The offset includes daylight saving at this moment.
        val tzHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3_600_000
        val pwd = wifi.optString("wifiPwd")
        val form = mutableListOf(
            "wanType" to "dhcp",
            "wanIP" to "", "wanMask" to "", "wanGateway" to "", "wanDns1" to "", "wanDns2" to "",
            "wanPPPoEUser" to "", "wanPPPoEPwd" to "",
            "wanServerName" to wan.optString("wanServerName"),
            "wanServiceName" to wan.optString("wanServiceName"),
            "wifiSSID" to wifi.optString("wifiSSID"),
            "wifiPwd" to pwd,
            "module1" to "wifiBasicCfg", "module2" to "wanBasicCfg", "module3" to "synSysTime",
            "sysTimeZone" to tzHours.toString())
        // An empty Wi-Fi password must be flagged as such.
        if (pwd.isEmpty()) form.add("wifiNoPwd" to "true")
        checkSaved(s.post("goform/setWizard", form, "${s.base}/quickset.html"), "first-run wizard")
    }

    /** First-run setup of a new router, ending with it at the classroom address. */
    suspend fun setUpNewRouter(context: Context, progress: (String) -> Unit): String =
        withContext(Dispatchers.IO) {
            progress("Logging in to the new router…")
            val s = session(context, "http://${HotspotSetup.routerAddress(context)}", quick = true)
            progress("Finishing the router's first-run setup…")
            finishWizard(s)
            val lan = s.get("goform/getSysTools?modules=lanCfg").optJSONObject("lanCfg") ?: JSONObject()
            if (lanNeedsChange(lan, LAN_IP)) {
                progress("Putting the router on $LAN_IP…")
                checkSaved(s.post("goform/setSysTools", lanFields(LAN_IP)), "address")
                // The LAN change restarts the router, so polling starts after a fixed 15 s.
                delay(15_000)
                waitForRouter("http://$LAN_IP", progress, "Router is restarting at $LAN_IP…")
                    ?: return@withContext "Sent, but couldn't confirm the router came back at $LAN_IP"
            }
            "Router is set up"
        }

    /** Points the router's uplink at [hotspot] and reports the result. */
    suspend fun joinHotspot(context: Context, hotspot: HotspotSetup.Hotspot,
                            progress: (String) -> Unit): String =
        withContext(Dispatchers.IO) {
            // Not quick: joining uses the full timeouts.
            val s = session(context, "http://${HotspotSetup.routerAddress(context)}")
            progress("Joining \"${hotspot.ssid}\"…")
            // Only these four fields are posted; the router keeps its other WAN settings.
            checkSaved(s.post("goform/setWAN", listOf(
                "module1" to "wifiRelay",
                "wifiRelayType" to "wisp",
                "wifiRelaySSID" to hotspot.ssid,
                "wifiRelayPwd" to hotspot.password,
            )), "hotspot")
            delay(15_000)
            // The router is expected back at LAN_IP, not at the current gateway.
            val back = waitForRouter("http://$LAN_IP", progress, "Router is restarting…")
                ?: return@withContext "Sent, but couldn't confirm the router came back at $LAN_IP"
            describe(relayStatus(back))
        }

    /**
     * Joins the router to [hotspot] as a WISP client, reporting each step through
     * [progress], and returns a message describing the outcome.
     */
    suspend fun joinHotspot(
        context: Context, progress: (String) -> Unit, hotspot: HotspotSetup.Hotspot
    ): String = withContext(Dispatchers.IO) {
        try {
            val base = "http://${HotspotSetup.routerAddress(context)}"
            progress("Logging in to the router…")
            var session = session(context, base)

            val initial = relayStatus(session)
            // If the join is already in place, return before touching any settings, so running
            // this again changes nothing.
            if (initial.type == "wisp" && initial.ssid == hotspot.ssid &&
                initial.connectStatus == "bridgeSuccess"
            ) {
                return@withContext "Already done: the router is joined to \"${hotspot.ssid}\". Nothing changed."
            }

            progress("Router is looking for \"${hotspot.ssid}\"…")
            // Up to three scans; keep the strongest entry for the hotspot's SSID.
            var hit: JSONObject? = null
            for (attempt in 0 until 3) {
                if (hit == null) {
                    val scan = session.get("goform/getWifiRelay?modules=wifiScan")
                    val list = scan.optJSONArray("wifiScan")
                    if (list != null) {
                        for (i in 0 until list.length()) {
                            val n = list.getJSONObject(i)
                            if (n.optString("wifiScanSSID") == hotspot.ssid &&
                                (hit == null || n.optInt("wifiScanSignalStrength", -100) >
                                        hit.optInt("wifiScanSignalStrength", -100))
                            ) hit = n
                        }
                    }
                    // There is no wait after the last scan.
                    if (hit == null && attempt < 2) delay(3000)
                }
            }
            val net = hit
                ?: return@withContext "The router can't see \"${hotspot.ssid}\". Make sure the teacher's hotspot is on and the phone is near the router, then try again. (Nothing was changed.)"

            val sec = net.optString("wifiScanSecurityMode")
            if (!securitySupported(sec)) {
                Log.w(TAG, "unsupported hotspot security: router sees '$sec', QR says '${hotspot.security}'")
                val which = when {
                    hotspot.security == "WPA3" || sec.contains("wpa3", true) || sec.contains("sae", true) -> "WPA3"
                    sec.isEmpty() -> "a security type this router doesn't recognise"
                    else -> sec.uppercase()
                }
                return@withContext "\"${hotspot.ssid}\" uses $which security, which this router can't join. " +
                        "On the teacher's phone: Hotspot settings → Security → choose " +
                        "\"WPA2-Personal\" (or \"WPA2/WPA3\"), then scan the QR code again. (Nothing was changed on the router.)"
            }

            Log.i(TAG, "joining ${hotspot.ssid} ch=${net.optString("wifiScanChannel")} sec=$sec signal=${net.optString("wifiScanSignalStrength")}")
            // The current WAN settings are sent back unchanged along with the relay settings.
            val current = runCatching {
                session.get("goform/getWAN?modules=wanBasicCfg").optJSONObject("wanBasicCfg")
            }.getOrNull() ?: JSONObject()

            val form = listOf(
                "wifiRelaySSID" to hotspot.ssid,
                "wifiRelayMAC" to net.optString("wifiScanMAC"),
                "wifiRelaySecurityMode" to sec,
                "wifiRelayChannel" to net.optString("wifiScanChannel"),
                "wifiRelayPwd" to (if (sec.equals("none", true)) "" else hotspot.password),
                "wifiRelayType" to "wisp",
                "module1" to "wifiRelay",
                "module2" to "wanBasicCfg",
                "wanType" to (current.optString("wanType", "dhcp").ifEmpty { "dhcp" }),
                "wanPPPoEUser" to current.optString("wanPPPoEUser", ""),
                "wanPPPoEPwd" to current.optString("wanPPPoEPwd", ""),
                "wanIP" to current.optString("wanIP", ""),
                "wanMask" to current.optString("wanMask", ""),
                "wanGateway" to current.optString("wanGateway", ""),
                "wanDns1" to current.optString("wanDns1", ""),
                "wanDns2" to current.optString("wanDns2", ""),
                "wanServerName" to current.optString("wanServerName", ""),
                "wanServiceName" to current.optString("wanServiceName", "")
            )

            progress("Sending \"${hotspot.ssid}\" to the router…")
            val response = session.post("goform/setWAN", form)
            // An HTML page instead of a reply means the login page came back.
            if (response.trimStart().startsWith("<")) {
                return@withContext "The router logged us out before saving. Try again."
            }

            progress("Router is restarting (about a minute; this tablet's Wi-Fi drops meanwhile)…")
            val sentAt = System.currentTimeMillis()
            delay(15_000)
            var last = "The router didn't come back within 3 minutes. Check it's powered on, then try again."
            // Polling runs until 210 s after the save, which includes the first 15 s wait.
            while (System.currentTimeMillis() - sentAt < POLL_FOR_MS) {
                val elapsed = (System.currentTimeMillis() - sentAt) / 1000
                // The router address is read again on every round instead of reusing base.
                val address = "http://${HotspotSetup.routerAddress(context)}"
                try {
                    // The restart drops the old session, so log in again on every round.
                    session = TendaRouter.session(context, address, quick = true)
                    val st = relayStatus(session)
                    // A wrong password will not fix itself, so stop polling at once.
                    if (st.ssid == hotspot.ssid && st.connectStatus == "pwdError") {
                        return@withContext describe(st)
                    }
                    if (st.ssid == hotspot.ssid && st.connectStatus == "bridgeSuccess") {
                        progress("Router joined \"${hotspot.ssid}\"; checking its addresses…")
                        // For up to 45 s, wait for either the router address to move or a WAN IP to appear.
                        var atHotspot = false
                        var newAddress = ""
                        val start = System.currentTimeMillis()
                        while (System.currentTimeMillis() - start < 45_000) {
                            if (HotspotSetup.routerAddress(context) != LAN_IP) { atHotspot = true; break }
                            newAddress = runCatching {
                                session.get("goform/getSysTools?modules=systemInfo")
                                    .optJSONObject("systemInfo")?.optString("statusWanIP")
                            }.getOrNull().orEmpty()
                                .takeIf { it.isNotEmpty() && it != "0.0.0.0" }.orEmpty()
                            if (newAddress.isNotEmpty()) break
                            delay(POLL_MS)
                        }
                        if (atHotspot) {
                            // After a move, log in again at the new address so dropHotspot can
                            // reach the router.
                            session = TendaRouter.session(context, "http://${HotspotSetup.routerAddress(context)}", quick = true)
                        } else if (!newAddress.startsWith("${LAN_IP.substringBeforeLast('.')}.")) {
                            return@withContext describe(st)
                        }
                        // The hotspot's addresses collide with the router's own subnet: undo the join.
                        Log.w(TAG, "hotspot ${hotspot.ssid} clashes: router at $address, internet address $newAddress")
                        // A null result means the router did not come back after the undo.
                        val back = dropHotspot(context, session, progress)
                        return@withContext clashMessage(hotspot.ssid) + if (back == null)
                            "\n\nThe router didn't come back within 3 minutes; check it's powered on."
                        else
                            "\n\nThe router was disconnected from it and is back on $LAN_IP."
                    }
                    last = describe(st)
                    progress("Router is back; joining \"${hotspot.ssid}\"… ($elapsed s)")
                } catch (e: Exception) {
                    progress("Waiting for the router to come back… ($elapsed s)")
                }
                delay(POLL_MS)
            }
            // This holds the last status seen, or the timeout message if the router never
            // answered.
            last
        } catch (e: Exception) {
            Log.w(TAG, "joinHotspot failed: ${e.message}")
            // Some exceptions carry no message, so fall back to the class name.
            e.message ?: e.javaClass.simpleName
        }
    }

}
