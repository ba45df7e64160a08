// Stand-in for the classroom Tenda router, a device this machine lacks. It is NOT the router:
// plain HTTP on port 80 of its LAN address (127.0.0.1 unless told otherwise; it moves with a
// saved LAN address, as the router does on restart) answering what the app calls (TendaRouter,
// SetUpNewRouter, RouterSsidFetch, HotspotSetup): the admin page at /, login/Auth (Base64
// password, session cookie; a wrong password gets the login page back) and the goform get/set
// endpoints, all from state kept in memory and changed by each save.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random
import com.brivelor.lecturecamera.TendaRouter

class TendaRouterStub(
    /** The admin password; "" for a new router that has none yet. */
    @Volatile var adminPassword: String = "<router-admin-password>",
    /** False for a new router still waiting for its first-run wizard. */
    @Volatile var wizardDone: Boolean = true,
    lanIp: String = "127.0.0.1",
    ssid: String = TendaRouter.CLASSROOM_SSID,
) {
    /** A network the router's scan sees; [clashes]: it hands out the router's own LAN subnet. */
    data class Seen(val ssid: String, val security: String, val signal: Int,
                    val password: String = "", val channel: Int = 6, val clashes: Boolean = false) {
        val mac get() = "C8:3A:35:" + "%06X".format(ssid.hashCode() and 0xFFFFFF).chunked(2).joinToString(":")
    }

    val seen = mutableListOf(
        Seen("Teacher Phone", "wpa2psk", -52, "lecture2024"),
        Seen("Staff Hotspot", "wpa2psk", -61, "staff2024", channel = 11, clashes = true),
        Seen("Library", "wpa3sae", -70, "library2024", channel = 1),
    )
    val lan = linkedMapOf("lanMask" to "255.255.255.0", "dhcpEn" to "true", "lanDns2" to "").apply { putAll(lanAt(lanIp)) }
    val wifi = linkedMapOf("wifiEn" to "true", "wifiSSID" to ssid, "wifiSecurityMode" to "wpa&wpa2",
        "wifiPwd" to "classroom24", "wifiHideSSID" to "false")
    val wan = linkedMapOf("wanType" to "dhcp", "wanPPPoEUser" to "", "wanPPPoEPwd" to "", "wanIP" to "",
        "wanMask" to "", "wanGateway" to "", "wanDns1" to "", "wanDns2" to "",
        "wanServerName" to "", "wanServiceName" to "")
    val relay = linkedMapOf("wifiRelayType" to "disabled", "wifiRelaySSID" to "", "wifiRelayMAC" to "",
        "wifiRelaySecurityMode" to "none", "wifiRelayChannel" to "0", "wifiRelayPwd" to "")
    val time = linkedMapOf("sysTimeZone" to "0")

    private val sessions = HashSet<String>()
    private val pool = Executors.newCachedThreadPool()
    private var server: HttpServer? = null
    private var port = 80
    /** The address it listens at; a saved LAN address moves it there. */
    @Volatile var listensAt = lanIp
        private set

    private val getters = listOf("getWifiRelay", "getWAN", "getSysTools", "getWizard", "getWifi", "getWifiSignal")
    private val setters = listOf("setWAN", "setSysTools", "setWizard", "setWifi")

    fun start(port: Int = 80): TendaRouterStub = apply {
        this.port = port
        listen()
    }

    @Synchronized private fun listen() {
        server?.stop(0)
        listensAt = lan.getValue("lanIP")
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName(listensAt), port), 16).apply {
            executor = pool
            createContext("/") { ex ->
                try { handle(ex) } finally { ex.close() }
                // A saved LAN address: the router restarts there once it has answered.
                if (lan["lanIP"] != listensAt) pool.execute { follow() }
            }
            start()
        }
    }

    @Synchronized private fun follow() { if (lan["lanIP"] != listensAt) listen() }

    /** The LAN settings that follow from the router's address [ip]. */
    private fun lanAt(ip: String): Map<String, String> {
        val net = ip.substringBeforeLast('.')
        return mapOf("lanIP" to ip, "lanDhcpStartIP" to "$net.125", "lanDhcpEndIP" to "$net.200", "lanDns1" to ip)
    }

    /** A factory-new router in its place: its own Wi-Fi name, no admin password, the first-run
     *  wizard waiting, no uplink, and the LAN at [lanIp]. */
    @Synchronized fun factoryNew(lanIp: String) {
        adminPassword = ""
        wizardDone = false
        sessions.clear()
        wifi["wifiSSID"] = "Tenda_%06X".format(Random.nextInt(0x1000000))
        relay += mapOf("wifiRelayType" to "disabled", "wifiRelaySSID" to "", "wifiRelayPwd" to "")
        lan += lanAt(lanIp)
        listen()
    }

    /** Joined to the first seen hotspot that hands out the router's own subnet; the router has
     *  moved its LAN out of the way, to [lanIp]. */
    @Synchronized fun clash(lanIp: String) {
        val n = seen.first { it.clashes }
        relay += mapOf("wifiRelayType" to "wisp", "wifiRelaySSID" to n.ssid, "wifiRelayMAC" to n.mac,
            "wifiRelaySecurityMode" to n.security, "wifiRelayChannel" to n.channel.toString(), "wifiRelayPwd" to n.password)
        sessions.clear()
        lan += lanAt(lanIp)
        listen()
    }

    fun stop() { server?.stop(0); pool.shutdownNow() }

    /** The relay's link: joined, wrong password, or not found in the scan. */
    @Synchronized fun connectStatus(): String {
        if (relay["wifiRelayType"] != "wisp") return ""
        val n = seen.firstOrNull { it.ssid == relay["wifiRelaySSID"] } ?: return "disconnected"
        return if (n.security == "none" || n.password == relay["wifiRelayPwd"]) "bridgeSuccess" else "pwdError"
    }

    /** The uplink address: from the joined hotspot, in the router's own subnet when it clashes. */
    private fun wanIp(): String {
        if (connectStatus() != "bridgeSuccess") return wan["wanIP"].orEmpty().ifEmpty { "0.0.0.0" }
        val n = seen.first { it.ssid == relay["wifiRelaySSID"] }
        return if (n.clashes) lan.getValue("lanIP").substringBeforeLast('.') + ".37" else "127.20.10.2"
    }

    private fun module(m: String): Any? = when (m) {
        "wifiRelay" -> JSONObject(relay - "wifiRelayPwd").put("wifiRelayConnectStatus", connectStatus())
        "wifiScan" -> JSONArray(seen.map {
            JSONObject().put("wifiScanSSID", it.ssid).put("wifiScanMAC", it.mac)
                .put("wifiScanSecurityMode", it.security).put("wifiScanChannel", it.channel.toString())
                .put("wifiScanSignalStrength", it.signal)
        })
        "wifiList" -> JSONObject().put("errCode", "0").put("S10", JSONArray(seen.map { it.ssid }))
            .put("S11", JSONArray(seen.map { it.security }))
        "wanBasicCfg" -> JSONObject(wan as Map<*, *>)
        "lanCfg" -> JSONObject(lan as Map<*, *>)
        "loginAuth" -> JSONObject().put("hasLoginPwd", adminPassword.isNotEmpty().toString())
        "systemInfo" -> JSONObject().put("statusWanIP", wanIp())
        "wifiBasicCfg" -> JSONObject(wifi as Map<*, *>)
        else -> null
    }

    /** A save: every known field goes to the setting that holds it; newPwd is the Base64 admin password. */
    private fun save(form: Map<String, String>) {
        for ((k, v) in form) {
            if (k == "newPwd") adminPassword = String(Base64.getDecoder().decode(v))
            else listOf(relay, wan, lan, wifi, time).firstOrNull { k in it }?.set(k, v)
        }
    }

    private fun adminPage() = "<!DOCTYPE html><html><head><title>Tenda Wi-Fi | Login</title>" +
        "<script src=\"js/index.js\"></script></head><body><form action=\"/login/Auth\" method=\"post\">" +
        "<input type=\"password\" name=\"password\"></form></body></html>"

    private fun script() = (getters + setters).joinToString("\n") { "\$.post(\"/goform/$it\", data);" }

    private fun parse(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val form = parse(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("session=") }?.substringAfter('=')
        val (code, body) = synchronized(this) {
            val name = path.removePrefix("goform/")
            val allowed = if (!wizardDone) name == "getWizard" || name == "setWizard"
                          else adminPassword.isEmpty() || token in sessions
            when {
                path == "" || path == "index.html" || path == "login.html" -> 200 to adminPage()
                path == "js/index.js" -> 200 to script()
                path == "login/Auth" -> {
                    if (runCatching { String(Base64.getDecoder().decode(form["password"].orEmpty())) }.getOrNull() == adminPassword) {
                        val t = UUID.randomUUID().toString().also { sessions += it }
                        ex.responseHeaders.add("Set-Cookie", "session=$t; Path=/")
                    }
                    200 to adminPage()
                }
                !path.startsWith("goform/") || name !in getters + setters -> 404 to "Not found"
                !allowed -> 200 to adminPage()
                name in getters -> 200 to JSONObject().apply {
                    parse(ex.requestURI.rawQuery)["modules"].orEmpty().split(',')
                        .forEach { m -> module(m)?.let { put(m, it) } }
                }.toString()
                else -> {
                    save(form)
                    if (name == "setWizard") wizardDone = true
                    else sessions.clear() // the save restarts the router: every session ends
                    200 to "{\"errCode\":0}"
                }
            }
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", if (body.startsWith("<")) "text/html" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
