/*
 * Every test points the Wi-Fi default route at a loopback address through Robolectric's
 * ConnectivityManager shadow, so the router code finds the stub there. setUp also checks that
 * LAN_IP is loopback and initializes HotspotSetup, and tearDown stops whatever start() launched.
 * The job tests cover joining a hotspot, undoing an address clash, setting up a new router,
 * scanning and probing, then inspect the stub's fields. The remaining tests call the parsing and
 * rule functions directly.
 */
package com.brivelor.lecturecamera

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import android.net.wifi.WifiManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import stubs.TendaRouterStub
import java.net.InetAddress

/** The router jobs against the Tenda router stand-in on 127.0.0.1:80, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class RouterTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private var router: TendaRouterStub? = null

    /** The device's Wi-Fi default route goes through [ip]. */
    private fun gateway(ip: String) {
        // A route with no prefix is the default route. HotspotSetup.wifiNetwork must return a
        // network, or the !! throws.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setLinkProperties(
            HotspotSetup.wifiNetwork(ctx)!!, LinkProperties().apply {
                interfaceName = "wlan0"
                addRoute(RouteInfo(null as IpPrefix?, InetAddress.getByName(ip), "wlan0"))
            })
    }

    private fun start(r: TendaRouterStub) = r.start().also { router = it }

    @Before fun setUp() {
        // Surefire sets -Dkii.classroom_lan_ip=127.0.0.1: nothing may go to the real classroom address.
        assertEquals("127.0.0.1", TendaRouter.LAN_IP)
        gateway("127.0.0.1")
        HotspotSetup.init(ctx)
    }

    @After fun tearDown() { router?.stop() }

    @Test fun joinsTheHotspotFromItsQrCode() = runBlocking {
        val r = start(TendaRouterStub())
        val h = HotspotSetup.parse("WIFI:T:WPA;S:Teacher Phone;P:lecture2024;;")!!
        HotspotSetup.save(ctx, h)
        assertEquals("Teacher Phone · WPA/WPA2 · password: 11 characters", HotspotSetup.describe(HotspotSetup.load(ctx)!!))
        val lines = mutableListOf<String>()
        // Progress lines go to the callback, starting with the login and including the restart.
        // The return value is the final message.
        assertEquals("Router is joined to \"Teacher Phone\"", TendaRouter.joinHotspot(ctx, { lines += it }, h))
        assertEquals("Logging in to the router…", lines.first())
        assertTrue(lines.toString(), lines.any { it.startsWith("Router is restarting") })
        // A WPA3-only hotspot is refused before anything is saved.
        val wpa3 = TendaRouter.joinHotspot(ctx, {}, HotspotSetup.parse("WIFI:T:SAE;S:Library;P:library2024;;")!!)
        assertTrue(wpa3, wpa3.startsWith("\"Library\" uses WPA3 security"))
        // The stub still relays "Teacher Phone" and reports a bridge success, so the refused WPA3
        // join left it untouched.
        assertEquals("Teacher Phone" to "bridgeSuccess", r.relay["wifiRelaySSID"] to r.connectStatus())
    }

    @Test fun statusAddressWarningAndUndoClash() = runBlocking {
        val r = start(TendaRouterStub(lanIp = "127.0.1.1").apply {
            relay += mapOf("wifiRelayType" to "wisp", "wifiRelaySSID" to "Staff Hotspot", "wifiRelayPwd" to "staff2024")
        })
        gateway("127.0.1.1")
        val warning = TendaRouter.status(ctx)
        assertTrue(warning, warning.startsWith("The router is at 127.0.1.1 instead of 127.0.0.1"))
        val msg = undoHotspotClash({}, ctx)
        assertTrue(msg, msg.startsWith("The router is back on 127.0.0.1") && "\"Staff Hotspot\" gives out" in msg)
        assertEquals("disabled" to "127.0.0.1", r.relay["wifiRelayType"] to r.listensAt)
        gateway("127.0.0.1")
        assertNull(TendaRouter.addressWarning(ctx))
        assertEquals("Router uplink mode: disabled (not joined to a hotspot)", TendaRouter.status(ctx))
    }

    @Test fun setsUpANewRouter() = runBlocking {
        val r = start(TendaRouterStub("", wizardDone = false, lanIp = "127.0.5.1", ssid = "Tenda_5A1C20"))
        gateway("127.0.5.1")
        // A router whose setup wizard is not done is reported as new, with its own Wi-Fi name.
        assertEquals(TendaRouter.WifiState.NewRouter("Tenda_5A1C20"), wifiState(ctx))
        assertEquals("Router is set up as \"Classroom Router\" (127.0.0.1).", setUpNewRouter({}, ctx))
        assertEquals(listOf(true, "<router-admin-password>", "127.0.0.1", "Classroom Router"),
            listOf(r.wizardDone, r.adminPassword, r.listensAt, r.wifi["wifiSSID"]))
        // The tablet follows the router to its new address and Wi-Fi name: the classroom router.
        gateway("127.0.0.1")
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(r.wifi["wifiSSID"]) }
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        assertEquals(TendaRouter.WifiState.Classroom, wifiState(ctx))
    }

    @Test fun leavesARouterWithAnotherPasswordAlone() = runBlocking {
        val r = start(TendaRouterStub("not-ours"))
        // A different admin password stops setup before any change, so the password, Wi-Fi name
        // and LAN address stay as they were.
        val msg = setUpNewRouter({}, ctx)
        assertTrue(msg, msg.startsWith("This router has a different admin password"))
        assertEquals(listOf("not-ours", TendaRouter.CLASSROOM_SSID, "127.0.0.1"), listOf(r.adminPassword, r.wifi["wifiSSID"], r.lan["lanIP"]))
    }

    @Test fun listsNetworksStrongestFirst() = runBlocking {
        start(TendaRouterStub().apply {
            seen += TendaRouterStub.Seen("Teacher Phone", "wpa2psk", -45)
            seen += TendaRouterStub.Seen(" ", "none", -30)
        })
        // The blank SSID is dropped even though it is strongest. The rest sort by signal from -45
        // down to -70, and "Library" is marked unsupported.
        val nets = scanNetworks(ctx).getOrThrow()
        assertEquals(listOf("Teacher Phone" to -45, "Staff Hotspot" to -61, "Library" to -70), nets.map { it.ssid to it.signal })
        assertEquals(listOf(true, true, false), nets.map { it.supported })
    }

    @Test fun wifiStateInternetAndProbe() = runBlocking {
        start(TendaRouterStub())
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Room 12") }
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        assertTrue(HotspotSetup.onWifi(ctx))
        assertEquals("Room 12", HotspotSetup.currentSsid(ctx))
        assertTrue(HotspotSetup.onTendaWifi(ctx))
        // Classroom is reported even though the SSID "Room 12" is not the classroom name.
        assertEquals(TendaRouter.WifiState.Classroom, wifiState(ctx))
        assertFalse(HotspotSetup.hasInternet()) // neither the app's server nor a connectivity probe answers here
        val report = HotspotSetup.probeRouter(ctx)
        // The probe report starts with the address and the admin page's HTTP status, and mentions
        // /goform/setWAN.
        assertTrue(report, report.startsWith("Router at 127.0.0.1\nAdmin page: HTTP 200") &&
            "/goform/setWAN" in report && report.endsWith("Looks like: Tenda\n"))
    }

    @Test fun qrParsing() {
        // Lowercase "wifi:" is accepted, "\;" is unescaped inside the SSID, H:TRUE marks the
        // network hidden, WPA reads as WPA/WPA2 and fields may come in any order. nopass means
        // open with an empty password.
        assertEquals(HotspotSetup.Hotspot("My;Net", "pw", "WPA/WPA2", true), HotspotSetup.parse("wifi:T:WPA;S:My\\;Net;P:pw;H:TRUE;;"))
        assertEquals(HotspotSetup.Hotspot("Cafe", "", "open", false), HotspotSetup.parse("WIFI:S:Cafe;T:nopass;;"))
        assertNull(HotspotSetup.parse("WIFI:T:WPA;P:pw;;"))
        assertNull(HotspotSetup.parse("https://lecture-server.example/"))
    }

    @Test fun securitySupported() {
        // WPA2, mixed WPA2/WPA3, open, WEP and WPA are accepted; WPA3-only, enterprise and an
        // empty type are not.
        assertEquals(listOf(true, true, true, true, true, false, false, false),
            listOf("wpa2psk", "WPA2/WPA3", "none", "wep", "wpapsk", "wpa3sae", "wpa-eap", "").map(TendaRouter::securitySupported))
    }

    @Test fun lanNeedsChange() {
        val lan = JSONObject(TendaRouter.lanFields("127.0.0.1").toMap())
        // JSONObject.put changes lan in place, so the second check also sees the changed mask. A
        // mask change alone needs no change, but a new DHCP start does.
        assertFalse(TendaRouter.lanNeedsChange(lan.put("lanMask", "255.255.0.0"), "127.0.0.1"))
        assertTrue(TendaRouter.lanNeedsChange(lan.put("lanDhcpStartIP", "127.0.0.100"), "127.0.0.1"))
    }

    @Test fun checkSaved() {
        TendaRouter.checkSaved("{\"errCode\":\"100\"}", "Wi-Fi")
        // A reply with errCode "100" passes, while errCode "1", an HTML page and an empty object
        // each throw IllegalStateException.
        for (reply in listOf("{\"errCode\":\"1\"}", "<html>login</html>", "{}"))
            assertThrows(IllegalStateException::class.java) { TendaRouter.checkSaved(reply, "Wi-Fi") }
    }
}
