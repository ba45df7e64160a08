package com.brivelor.lecturecamera

import android.content.Context

/**
 * Classify the phone's current Wi-Fi into the app's router-visit states.
 *
 * The order matters: a phone still on the old classroom router is checked as
 * CLASSROOM first (a new-router match must not take it), and the broadcast
 * new-router SSID is named only via [newRouterSsid]. Off Wi-Fi
 * returns before any SSID is read.
 */
suspend fun wifiState(context: Context): TendaRouter.WifiState {
    // Off Wi-Fi there is no SSID to report, so the state carries null.
    if (!HotspotSetup.onWifi(context)) return TendaRouter.WifiState.Other(null)
    val ssid = HotspotSetup.currentSsid(context)
    return when {
        ssid != null && ssid.equals(TendaRouter.CLASSROOM_SSID, ignoreCase = true) ->
            TendaRouter.WifiState.Classroom
        else -> {
            val newSsid = newRouterSsid(context)
            when {
                newSsid != null -> TendaRouter.WifiState.NewRouter(newSsid)
                // Tenda Wi-Fi without a detected new-router SSID falls back to the router's own
                // reported SSID.
                HotspotSetup.onTendaWifi(context) -> {
                    val own = TendaRouter.ourRouterSsid(context)
                    when {
                        // With no router SSID and no phone SSID, the phone is treated as still in
                        // the classroom.
                        own == null -> if (ssid == null) TendaRouter.WifiState.Classroom
                            else TendaRouter.WifiState.Other(ssid)
                        own.equals(TendaRouter.CLASSROOM_SSID, ignoreCase = true) -> TendaRouter.WifiState.Classroom
                        else -> TendaRouter.WifiState.NewRouter(own)
                    }
                }
                else -> TendaRouter.WifiState.Other(ssid)
            }
        }
    }
}
