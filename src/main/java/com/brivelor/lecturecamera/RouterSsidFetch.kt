package com.brivelor.lecturecamera

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** SSID the Tenda router reports through its wizard endpoint.
 *  Null when not on Wi-Fi, the request fails, or the SSID doesn't
 *  start with "Tenda". */
internal suspend fun newRouterSsid(context: Context): String? = withContext(Dispatchers.IO) {
    // Off Wi-Fi the router address is not reachable, so no request is made.
    if (!HotspotSetup.onWifi(context)) return@withContext null
    // Any request or parse failure yields null instead of throwing.
    runCatching {
        val session = TendaRouter.Session(TendaRouter.client(), "http://" + HotspotSetup.routerAddress(context))
        session.get("goform/getWizard?modules=wifiBasicCfg").optJSONObject("wifiBasicCfg")
            ?.optString("wifiSSID")
            // Only accept SSIDs that look like a stock Tenda one.
            ?.takeIf { it.startsWith("Tenda", ignoreCase = true) }
    }.getOrNull()
}
