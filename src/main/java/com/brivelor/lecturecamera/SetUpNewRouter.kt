package com.brivelor.lecturecamera

import android.content.Context
import android.util.Log

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Set up a new Tenda router: finish its first-run wizard if it still needs it,
 * set the admin password and the LAN address 192.168.1.1, wait for the router to
 * come back, then rename its Wi-Fi and wait for this tablet to rejoin it.
 *
 * A router that answers to a different admin password is not a new router and
 * is left untouched.
 *
 * Errors come back as a message rather than being thrown, so a UI caller can
 * show the result.
 */
internal suspend fun setUpNewRouter(progress: (String) -> Unit, context: Context): String =
    withContext(Dispatchers.IO) {
        // The check below refuses to run unless both passwords are set and the Wi-Fi one has at
        // least 8 characters.
        val adminPwd = "<router-admin-password>"
        val wifiPwd = "WIFI_PASSWORD_PLACEHOLDER"
        // WPA needs a Wi-Fi password of at least 8 characters
        if (adminPwd.isEmpty() || wifiPwd.length < 8) {
            return@withContext "This app build has no router passwords built in, so it can't set up a router."
        }
        val ssid = TendaRouter.CLASSROOM_SSID
        try {
            progress("Reading the router's settings\u2026")
            val firstBase = "http://" + HotspotSetup.routerAddress(context)
            val session = TendaRouter.Session(TendaRouter.client(), firstBase)
            // Any failure reading the settings becomes null here. That means the router is either
            // waiting for its wizard or needs a login.
            var state = runCatching { session.get("goform/getSysTools?modules=loginAuth,lanCfg") }.getOrNull()
            // The settings page doesn't answer yet, but the wizard page does:
            // the router is still waiting for its first-run wizard.
            if (state == null &&
                runCatching { session.get("goform/getWizard?modules=wifiBasicCfg") }.isSuccess
            ) {
                progress("Finishing the router's first-run wizard\u2026")
                TendaRouter.finishWizard(session)
                Log.i("TendaRouter", "new router: first-run wizard saved")
                // Wait 3 s after the wizard save before reading again. This second read isn't
                // wrapped, so a failure ends the setup with its message.
                delay(3000L)
                state = session.get("goform/getSysTools?modules=loginAuth,lanCfg")
            }
            val lanCfg = state?.optJSONObject("lanCfg")
            val loginPwd = state?.optJSONObject("loginAuth")
            val target = TendaRouter.LAN_IP
            val saver: TendaRouter.Session
            val fields: MutableList<Pair<String, String>>
            val needLan: Boolean
            // A null state also covers a router whose wizard page didn't answer either, so a login
            // is tried.
            if (state == null || loginPwd?.optString("hasLoginPwd") == "true") {
                // A password is already set (or the settings can't be read
                // without one): log in with ours and only fix the address.
                progress("Logging in to the router\u2026")
                val s = try {
                    TendaRouter.login(firstBase, adminPwd)
                } catch (_: TendaRouter.WrongPassword) {
                    // Stop here before any save, so a router with another password is never
                    // changed.
                    return@withContext "This router has a different admin password, so it isn't a new router. Nothing was changed."
                }
                saver = s
                val lan = s.get("goform/getSysTools?modules=lanCfg").optJSONObject("lanCfg")
                    ?: JSONObject()
                needLan = TendaRouter.lanNeedsChange(lan, target)
                if (needLan) {
                    progress("Setting the router's address ($target)\u2026")
                }
                // No fields here: if the address is already right, nothing is posted and the
                // password stays as it is.
                fields = mutableListOf()
            } else {
                // Fresh: set the admin password and the address in one save.
                needLan = TendaRouter.lanNeedsChange(lanCfg ?: JSONObject(), target)
                progress("Setting the router's admin password" +
                    if (needLan) " and address ($target)\u2026" else "\u2026")
                saver = session
                fields = mutableListOf("module1" to "loginAuth",
                    "newPwd" to TendaRouter.b64(adminPwd))
            }
            if (needLan) fields.addAll(TendaRouter.lanFields(target))
            if (fields.isNotEmpty()) {
                // A router that moves to its new address may never send the reply.
                val resp: String? = try {
                    saver.post("goform/setSysTools", fields)
                } catch (e: IOException) {
                    // A lost reply is accepted only when the address changed. Otherwise the error
                    // reaches the outer catch and comes back as the message.
                    if (needLan) null else throw e
                }
                if (resp != null) TendaRouter.checkSaved(resp, "admin password / address")
            }
            Log.i("TendaRouter", "new router: admin password set, lan " +
                (if (needLan) "changed to $target" else "unchanged"))
            // After an address change, wait for the router at the target address. Otherwise wait
            // at the address it already has.
            val here = if (needLan) target else HotspotSetup.routerAddress(context)
            // give the router time to start rebooting onto its new address
            if (needLan) delay(20000L)
            // A null means the router didn't answer in time. The returned session is the one that
            // saves the Wi-Fi settings.
            val ready = TendaRouter.waitForRouter("http://$here", progress,
                "Router is restarting at $here\u2026")
                ?: return@withContext "The router didn't come back at $here within 3 minutes. " +
                    "Check it's powered on; the app tries again when this tablet is back on its Wi-Fi."

            val base = "http://$target"
            progress("Renaming the router's Wi-Fi to \"$ssid\"\u2026")
            val wifi = listOf(
                "module1" to "wifiEn", "wifiEn" to "true",
                "module2" to "wifiBasicCfg", "wifiSSID" to ssid,
                "wifiSecurityMode" to "wpa&wpa2", "wifiPwd" to wifiPwd, "wifiHideSSID" to "false",
            )
            // The Wi-Fi restarts on save, so the reply may never arrive.
            val okResp: String? = try {
                ready.post("goform/setWifi", wifi)
            } catch (_: IOException) {
                null
            }
            // A missing reply isn't treated as a failure. Only a reply that arrives is checked.
            if (okResp != null) TendaRouter.checkSaved(okResp, "Wi-Fi")
            Log.i("TendaRouter", "new router: Wi-Fi renamed to $ssid")
            progress("Router's Wi-Fi is restarting; this tablet moves to \"$ssid\"\u2026")
            // Poll from 8 s after the rename, every 3 s, until 210 s have passed since the rename.
            val renamedAt = System.currentTimeMillis()
            delay(8000L)
            while (System.currentTimeMillis() - renamedAt < 210000L) {
                try {
                    val check = TendaRouter.login(base, adminPwd, true)
                    val wifiCfg = check.get("goform/getWifi?modules=wifiBasicCfg").optJSONObject("wifiBasicCfg")
                    if (wifiCfg?.optString("wifiSSID") == ssid) {
                        return@withContext "Router is set up as \"$ssid\" ($target)."
                    }
                } catch (_: TendaRouter.WrongPassword) {
                    // The router answers but refuses the new password. Polling stops, and the
                    // outer catch returns this message.
                    throw IllegalStateException("The router didn't accept the admin password it was just given.")
                } catch (e: Exception) {
                    // not back on the router's Wi-Fi yet - keep waiting
                    progress("Waiting for this tablet to join \"$ssid\"\u2026 (" +
                        (System.currentTimeMillis() - renamedAt) / 1000 + " s)")
                }
                delay(3000L)
            }
            "The router was set up, but this tablet hasn't reconnected. Open Wi-Fi settings and join \"$ssid\"."
        } catch (e: Exception) {
            Log.w("TendaRouter", "setUpNewRouter failed: ${e.message}")
            // Fall back to the class name when an exception has no message.
            e.message ?: e.javaClass.simpleName
        }
    }
