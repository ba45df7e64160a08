package com.brivelor.lecturecamera

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ask the router for its relay status and describe it.
 *
 * Read-only - never sets anything. Errors come back as the message.
 */
internal suspend fun status(context: Context): String = withContext(Dispatchers.IO) {
    val base = "http://" + HotspotSetup.routerAddress(context)
    try {
        // Any failure from the session, the status read or describe comes back as its message, or
        // as the class name.
        TendaRouter.describe(TendaRouter.relayStatus(TendaRouter.session(context, base)))
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }
}
