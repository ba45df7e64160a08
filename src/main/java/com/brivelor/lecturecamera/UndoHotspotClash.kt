package com.brivelor.lecturecamera

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drop the router's hotspot and wait for the router to come back on
 * 192.168.1.1, then explain the clash.
 *
 * Errors come back as a message rather than being thrown.
 */
internal suspend fun undoHotspotClash(progress: (String) -> Unit, context: Context): String =
    withContext(Dispatchers.IO) {
        try {
            progress("Logging in to the router\u2026")
            val base = "http://" + HotspotSetup.routerAddress(context)
            val session = TendaRouter.session(context, base)
            // Read the current SSID before the hotspot is dropped.
            val clash = runCatching { TendaRouter.relayStatus(session).ssid }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
            // A null from dropHotspot means the router didn't come back. Any other result is
            // ignored.
            TendaRouter.dropHotspot(context, session, progress)
                ?: return@withContext "The router didn't come back within 3 minutes. Check it's powered on."
            "The router is back on ${TendaRouter.LAN_IP} and the camera can be reached.\n\n" +
                TendaRouter.clashMessage(clash)
        } catch (e: Exception) {
            Log.w("TendaRouter", "undoHotspotClash failed: ${e.message}")
            e.message ?: e.javaClass.simpleName
        }
    }
