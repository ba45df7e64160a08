package com.brivelor.lecturecamera

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Networks seen by the router's scan, keeping the strongest reading per SSID,
 *  sorted strongest first. If the first scan finds nothing it is retried once
 *  after a short pause. Failures are logged and returned as a failed [Result]. */
internal suspend fun scanNetworks(context: Context): Result<List<TendaRouter.SeenNetwork>> = withContext(Dispatchers.IO) {
    runCatching {
        val session = TendaRouter.session(context, "http://" + HotspotSetup.routerAddress(context))
        val bestBySsid = HashMap<String, TendaRouter.SeenNetwork>()
        // Both scans always run and their readings merge; the pause before the second happens only
        // when the first found nothing.
        repeat(2) {
            session.get("goform/getWifiRelay?modules=wifiScan").optJSONArray("wifiScan")?.let { array ->
                for (index in 0 until array.length()) {
                    val entry = array.getJSONObject(index)
                    val ssid = entry.optString("wifiScanSSID")
                    // Blank SSIDs are skipped so they never share one map key.
                    if (ssid.isBlank()) continue
                    val security = entry.optString("wifiScanSecurityMode")
                    // A missing strength counts as -100, ranking below real readings.
                    val signal = entry.optInt("wifiScanSignalStrength", -100)
                    val network = TendaRouter.SeenNetwork(
                        ssid,
                        security,
                        signal,
                        TendaRouter.securitySupported(security),
                    )
                    val prior = bestBySsid[ssid]
                    // Only a strictly stronger reading replaces the kept one, so ties keep the
                    // earliest.
                    if (prior == null || prior.signal < network.signal) {
                        bestBySsid[ssid] = network
                    }
                }
            }
            if (bestBySsid.isEmpty() && it == 0) delay(3_000)
        }
        bestBySsid.values.sortedByDescending { it.signal }
    }.onFailure { Log.w("TendaRouter", "scanNetworks failed: ${it.message}") }
}
