/*
 * Holds the settings of a Wi-Fi hotspot and routes HTTP traffic over that Wi-Fi network. parse
 * turns a Wi-Fi QR payload into a Hotspot, which save and load keep in private shared preferences.
 * After init stores the application context, wifiSockets and wifiDns find the current Wi-Fi
 * network on each use, and the OkHttp clients use them for the internet probe and for fetching
 * pages from the router. routerAddress picks the gateway that onTendaWifi and probeRouter query,
 * and each network method moves to Dispatchers.IO.
 */
package com.brivelor.lecturecamera

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.SocketFactory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Wi-Fi hotspot settings, parsed from a Wi-Fi QR payload
 * "WIFI:T:<sec>;S:<ssid>;P:<password>;H:<bool>;;".
 */
object HotspotSetup {
    /**
     * security holds the label chosen in parse, not the raw T value from the payload.
     */
    data class Hotspot(val ssid: String, val password: String, val security: String, val hidden: Boolean)

    /** Parse a "WIFI:T:...;S:...;P:...;H:...;;" payload. Returns null if not a Wi-Fi QR. */
    fun parse(text: String): Hotspot? {
        if (!text.startsWith("WIFI:", ignoreCase = true)) return null
        val fields = HashMap<String, String>()
        // Split on ';' honoring backslash escapes.
        val body = text.substring(5)
        /**
         * For example, body "T:WPA;S:Home;P:a\;b;;" yields T=WPA, S=Home and P="a;b", so parse
         * returns Hotspot("Home", "a;b", "WPA/WPA2", false).
         */
        var i = 0
        while (i < body.length) {
            val colon = body.indexOf(':', i)
            // If no colon is left, the remaining text is dropped and the fields read so far are
            // kept.
            if (colon < 0) break
            // Keys are uppercased, so "s:" and "S:" fill the same slot, and a repeated key keeps
            // its last value.
            val key = body.substring(i, colon).uppercase()
            val sb = StringBuilder()
            var j = colon + 1
            while (j < body.length && body[j] != ';') {
                // A backslash makes the next character literal even when it is ';'. A backslash
                // that is the last character is appended as is.
                if (body[j] == '\\' && j + 1 < body.length) j++
                sb.append(body[j]); j++
            }
            if (key.isNotEmpty()) fields[key] = sb.toString()
            // This skips the ';' that ended the value. If a second ';' follows at once, the loop
            // stops and any text after the terminator is ignored.
            i = j + 1
            if (i < body.length && body[i] == ';') break // ";;" terminator
        }
        /**
         * A missing or empty S field means the text is not usable, so the result is null.
         */
        val ssid = fields["S"]?.takeIf { it.isNotEmpty() } ?: return null
        /**
         * SAE maps to WPA3, and a missing, empty or NOPASS type maps to open. Any other value,
         * such as "WPA", becomes "WPA/WPA2".
         */
        val sec = when (fields["T"]?.uppercase()) {
            "SAE" -> "WPA3"
            "WEP" -> "WEP"
            "NOPASS", null, "" -> "open"
            else -> "WPA/WPA2"
        }
        /**
         * The network counts as hidden only when H equals "true", ignoring case. A missing
         * password becomes an empty string.
         */
        return Hotspot(ssid, fields["P"] ?: "", sec, fields["H"]?.equals("true", true) == true)
    }

    /**
     * save and load both use this file name, so they share the same preference store.
     */
    private const val PREFS = "lecture_prefs"
    fun save(c: Context, h: Hotspot) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("hotspot_ssid", h.ssid).putString("hotspot_password", h.password)
            .putString("hotspot_security", h.security).putBoolean("hotspot_hidden", h.hidden).apply()
    }
    fun load(c: Context): Hotspot? {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only a missing SSID makes load return null. The other fields fall back to an empty
        // string or false.
        val ssid = p.getString("hotspot_ssid", null) ?: return null
        return Hotspot(ssid, p.getString("hotspot_password", "") ?: "",
            p.getString("hotspot_security", "") ?: "", p.getBoolean("hotspot_hidden", false))
    }
    /**
     * The text shows the password's length, never the password itself, for example "Home ·
     * WPA/WPA2 · password: 8 characters · hidden".
     */
    fun describe(h: Hotspot): String = "${h.ssid} · ${h.security}" +
        (if (h.password.isEmpty()) " · no password" else " · password: ${h.password.length} characters") +
        (if (h.hidden) " · hidden" else "")

    // === Wi-Fi-bound HTTP ===
    // wifiSockets binds every socket to the Wi-Fi network; wifiDns resolves hostnames on Wi-Fi.
    // Install once with init() at startup; until then they fall back to the default socket factory
    // and system DNS.
    @Volatile private var appContext: Context? = null
    /**
     * The stored context is the application context, which outlives any activity passed in here.
     */
    fun init(context: Context) { appContext = context.applicationContext }

    val wifiSockets = object : SocketFactory() {
        // The factory looks up the network again for every socket, so a change of Wi-Fi network is
        // picked up. It uses the default factory when init has not run or no Wi-Fi network exists.
        private fun current(): SocketFactory =
            appContext?.let { wifiNetwork(it)?.socketFactory } ?: SocketFactory.getDefault()
        override fun createSocket(): Socket = current().createSocket()
        override fun createSocket(host: String, port: Int): Socket = current().createSocket(host, port)
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            current().createSocket(host, port, localHost, localPort)
        override fun createSocket(host: InetAddress, port: Int): Socket = current().createSocket(host, port)
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            current().createSocket(address, port, localAddress, localPort)
    }
    val wifiDns = object : Dns {
        // Names are resolved through the Wi-Fi network when one exists, and through system DNS
        // otherwise.
        override fun lookup(hostname: String): List<InetAddress> =
            appContext?.let { wifiNetwork(it) }?.getAllByName(hostname)?.toList() ?: Dns.SYSTEM.lookup(hostname)
    }
    // Short-timeout client for the internet probe; follows no redirects.
    private val quick = OkHttpClient.Builder()
        .socketFactory(wifiSockets).dns(wifiDns)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    // Client with sockets bound to the Wi-Fi network.
    private val http = OkHttpClient.Builder()
        .socketFactory(wifiSockets)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    fun wifiNetwork(context: Context): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // The active network wins if it is Wi-Fi. Otherwise the first Wi-Fi network in allNetworks
        // is used, or null if there is none.
        cm.activeNetwork?.let { if (isWifi(cm, it)) return it }
        return cm.allNetworks.firstOrNull { isWifi(cm, it) }
    }
    private fun isWifi(cm: ConnectivityManager, n: Network): Boolean =
        cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /** The Wi-Fi network's IPv4 default gateway, or 192.168.1.1 as a fallback. */
    fun routerAddress(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // This takes the first default route of the Wi-Fi link with an IPv4 gateway. IPv6 gateways
        // are skipped.
        val gw = wifiNetwork(context)?.let { n ->
            cm?.getLinkProperties(n)?.routes
                ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                ?.gateway?.hostAddress
        }
        // The fallback is used when there is no Wi-Fi network, no link properties or no matching
        // route.
        return gw ?: TendaRouter.LAN_IP
    }

    /**
     * True when any of the app server's health check or the platform connectivity probes answers with
     * a 2xx/3xx status. All probes run concurrently; false once every probe has failed.
     */
    suspend fun hasInternet(): Boolean = withContext(Dispatchers.IO) {
        val result = CompletableDeferred<Boolean>()
        val urls = listOf(
            "${"https://lecture-server.example".trimEnd('/')}/healthz",         // own server
            "http://connectivitycheck.gstatic.com/generate_204",               // connectivity probes
            "http://www.msftconnecttest.com/connecttest.txt",
        )
        // This counts the probes that have not yet failed, and only the last failure completes the
        // result with false.
        val remaining = AtomicInteger(urls.size)
        val calls = urls.map { u ->
            quick.newCall(Request.Builder().url(u).build()).also { c ->
                c.enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        val ok = response.use { r ->
                            r.code in 200..399
                        }
                        // A 2xx or 3xx answer completes the result with true at once. Later
                        // completions are ignored because a CompletableDeferred completes only
                        // once. For example, two failures and one 204 give true.
                        if (ok) result.complete(true)
                        else if (remaining.decrementAndGet() == 0) result.complete(false)
                    }
                    override fun onFailure(call: Call, e: IOException) {
                        if (remaining.decrementAndGet() == 0) result.complete(false)
                    }
                })
            }}
        // Whichever way await ends, the calls still in flight are cancelled.
        try { result.await() } finally { calls.forEach { it.cancel() } }   // cancel the remaining calls
    }

    /** True when the phone has a Wi-Fi network. */
    fun onWifi(context: Context): Boolean = wifiNetwork(context) != null

    /** The phone's current Wi-Fi SSID, or null if not on Wi-Fi / unreadable. */
    @Suppress("DEPRECATION")
    fun currentSsid(context: Context): String? {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java) ?: return null
        val ssid = wm.connectionInfo?.ssid ?: return null
        // The platform reports the SSID wrapped in double quotes, so the quotes are stripped
        // first.
        val clean = ssid.removeSurrounding("\"")
        // "<unknown ssid>" is the placeholder the platform reports when it cannot read the name,
        // and it is treated like no Wi-Fi.
        return if (clean.isEmpty() || clean == "<unknown ssid>") null else clean
    }

    /**
     * True when the phone is joined to a Tenda router, judged by "Tenda" in the router's admin page body.
     * Any error reads as false.
     */
    suspend fun onTendaWifi(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            // This check avoids a request to a fallback gateway address when there is no Wi-Fi.
            if (!onWifi(context)) return@withContext false
            // runCatching turns timeouts, connection errors and body read errors into false.
            runCatching {
                http.newCall(Request.Builder().url("http://${routerAddress(context)}/").build())
                    .execute().use { r -> (r.body?.string() ?: "").contains("Tenda", ignoreCase = true) }
            }.getOrDefault(false)
        }

    /**
     * The body is cut to 400,000 characters, and use closes the response even if reading fails.
     */
    private fun get(url: String): Pair<Int, String> =
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            r.code to (r.body?.string()?.take(400_000) ?: "")
        }

    /**
     * Diagnostic: fetch the router's admin page, collect up to 15 <script src>, then fetch those scripts and
     * scan the page and scripts for settings endpoint paths (/goform/, .cgi, /api/, /cgi-bin/).
     * Returns a readable report.
     */
    suspend fun probeRouter(context: Context): String =
        withContext(Dispatchers.IO) {
            val ip = routerAddress(context)
            val base = "http://$ip"
            val out = StringBuilder("Router at $ip\n")
            try {
                val (code, html) = get("$base/")
                // If the title is missing, "?" is printed in its place.
                val title = Regex("<title>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim()
                out.append("Admin page: HTTP $code, title \"${title ?: "?"}\"\n")
                val scripts = Regex("<script[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                    .findAll(html).map { it.groupValues[1] }.distinct().take(15).toList()
                // A sorted set removes duplicate paths across the page and its scripts and lists
                // them in order.
                val goforms = sortedSetOf<String>()
                val routeRe = Regex("/goform/[A-Za-z0-9_]+|[A-Za-z0-9_/.-]+\\.cgi|/api/[A-Za-z0-9_/]+|/cgi-bin/[A-Za-z0-9_/.-]+")
                routeRe.findAll(html).forEach { goforms.add(it.value) }
                for (s in scripts) {
                    // A root-relative source such as "/js/a.js" is joined to base, and a plain
                    // relative one such as "js/a.js" becomes base + "/js/a.js". Sources starting
                    // with "http" are used as they are.
                    val u = if (s.startsWith("http")) s else if (s.startsWith("/")) base + s else "$base/$s"
                    // A script that fails to load is skipped, so the report still lists what the
                    // other sources yielded.
                    val js = runCatching { get(u).second }.getOrNull() ?: continue
                    routeRe.findAll(js).forEach { goforms.add(it.value) }
                }
                out.append("Scripts: ${scripts.size}\n")
                out.append(if (goforms.isEmpty()) "No settings endpoints found on the login page.\n"
                           else "Settings endpoints:\n" + goforms.joinToString("\n") { "  $it" } + "\n")
                // The brand is guessed from the admin page HTML only, not from the scripts.
                val brand = when {
                    html.contains("tenda", true) -> "Tenda"
                    html.contains("tp-link", true) || html.contains("tplink", true) -> "TP-Link"
                    else -> "unknown brand"
                }
                out.append("Looks like: $brand\n")
            } catch (e: Exception) {
                // Any error ends the scan early, and the lines already written stay in the report.
                out.append("Couldn't reach the router: ${e.message}\n")
            }
            out.toString()
        }
}
