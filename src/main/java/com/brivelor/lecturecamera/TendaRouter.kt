package com.brivelor.lecturecamera

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TendaRouter {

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
                Log.w("TendaRouter", "unsupported hotspot security: router sees '$sec', QR says '${hotspot.security}'")
                val which = when {
                    hotspot.security == "WPA3" || sec.contains("wpa3", true) || sec.contains("sae", true) -> "WPA3"
                    sec.isEmpty() -> "a security type this router doesn't recognise"
                    else -> sec.uppercase()
                }
                return@withContext "\"${hotspot.ssid}\" uses $which security, which this router can't join. " +
                        "On the teacher's phone: Hotspot settings → Security → choose " +
                        "\"WPA2-Personal\" (or \"WPA2/WPA3\"), then scan the QR code again. (Nothing was changed on the router.)"
            }

            Log.i("TendaRouter", "joining ${hotspot.ssid} ch=${net.optString("wifiScanChannel")} sec=$sec signal=${net.optString("wifiScanSignalStrength")}")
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
            while (System.currentTimeMillis() - sentAt < 210_000) {
                val elapsed = (System.currentTimeMillis() - sentAt) / 1000
                // The router address is read again on every round instead of reusing base.
                val address = "http://${HotspotSetup.routerAddress(context)}"
                try {
                    // The restart drops the old session, so log in again on every round.
                    session = TendaRouter.session(context, address, retry = true)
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
                            if (HotspotSetup.routerAddress(context) != "192.168.1.1") { atHotspot = true; break }
                            newAddress = runCatching {
                                session.get("goform/getSysTools?modules=systemInfo")
                                    .optJSONObject("systemInfo")?.optString("statusWanIP")
                            }.getOrNull().orEmpty()
                                .takeIf { it.isNotEmpty() && it != "0.0.0.0" }.orEmpty()
                            if (newAddress.isNotEmpty()) break
                            delay(3_000)
                        }
                        if (atHotspot) {
                            // After a move, log in again at the new address so dropHotspot can
                            // reach the router.
                            session = TendaRouter.session(context, "http://${HotspotSetup.routerAddress(context)}", retry = true)
                        } else if (!newAddress.startsWith("${"192.168.1.1".substringBeforeLast('.')}.")) {
                            return@withContext describe(st)
                        }
                        // The hotspot's addresses collide with the router's own subnet: undo the join.
                        Log.w("TendaRouter", "hotspot ${hotspot.ssid} clashes: router at $address, internet address $newAddress")
                        // A null result means the router did not come back after the undo.
                        val back = dropHotspot(context, session, progress)
                        return@withContext clashMessage(hotspot.ssid) + if (back == null)
                            "\n\nThe router didn't come back within 3 minutes; check it's powered on."
                        else
                            "\n\nThe router was disconnected from it and is back on 192.168.1.1."
                    }
                    last = describe(st)
                    progress("Router is back; joining \"${hotspot.ssid}\"… ($elapsed s)")
                } catch (e: Exception) {
                    progress("Waiting for the router to come back… ($elapsed s)")
                }
                delay(3000)
            }
            // This holds the last status seen, or the timeout message if the router never
            // answered.
            last
        } catch (e: Exception) {
            Log.w("TendaRouter", "joinHotspot failed: ${e.message}")
            // Some exceptions carry no message, so fall back to the class name.
            e.message ?: e.javaClass.simpleName
        }
    }

}
