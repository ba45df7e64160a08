/*
 * Measures upload speed to the wall backend's speed-test endpoint twice with one random payload,
 * first through the public Funnel client and then over the app's own tailnet node, and reports
 * each stage to the caller as a Step. The base URL, device id and token come from
 * WallBackendStore. The tailnet leg runs only after ServerLink.connectNow reports no error and a
 * ping succeeds, but a failed Funnel upload does not stop it. The private upload helper times one
 * POST into an Upload, and the two rates are compared only when both legs succeeded.
 */
package com.brivelor.lecturecamera

import android.content.Context
import android.net.Uri
import com.brivelor.ts.tsbridge.Tsbridge
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Compares the same upload over two routes: the public Funnel address and the
 * app's own Tailscale node, reporting each step through `onStep`.
 */
object TailscaleTest {

    /** Size of the random payload sent on each route. */
    private const val PAYLOAD_BYTES = 10 * 1024 * 1024

    /**
     * Content type shared by every speed-test request body.
     */
    private val OCTET = "application/octet-stream".toMediaType()

    /**
     * The whole body runs on Dispatchers.IO because upload blocks on execute; steps arrive in
     * order, and each early return comes right after a FAIL step.
     */
    suspend fun run(context: Context, authKey: String, onStep: (CameraConnectionTest.Step) -> Unit) =
        withContext(Dispatchers.IO) {
            // Used only when no base URL has been stored.
            val raw = WallBackendStore.getBaseUrl(context)
                ?: "https://speedtest-host.example"
            val base = raw.trimEnd('/')
            val deviceId = WallBackendStore.getDeviceId(context)
            val token = WallBackendStore.getToken(context)
            if (deviceId.isNullOrBlank() || token.isNullOrBlank()) {
                onStep(
                    CameraConnectionTest.Step(
                        CameraConnectionTest.Status.FAIL,
                        "Not enrolled yet",
                        "This tablet has no wall-backend device token yet, so it can't use the speed-test endpoint.",
                    )
                )
                return@withContext
            }
            // The host is reused for the tailnet URL with a different port, so an address without
            // a host is rejected before any upload starts.
            val host = Uri.parse(base).host
            if (host == null) {
                onStep(
                    CameraConnectionTest.Step(
                        CameraConnectionTest.Status.FAIL,
                        "Bad server address",
                        base,
                    )
                )
                return@withContext
            }
            // Encoding the device id keeps characters such as '/' from changing the path.
            val path = "/api/v1/devices/${Uri.encode(deviceId)}/speedtest"
            // Generated once and sent on both routes, so both measurements cover exactly the same
            // byte count.
            val payload = Random.Default.nextBytes(PAYLOAD_BYTES)

            // 1. The public path through Funnel.
            val viaFunnel = runCatching { upload(ServerLink.funnelClient, base + path, token, payload) }
            viaFunnel.onSuccess { onStep(CameraConnectionTest.Step(
                CameraConnectionTest.Status.OK,
                "Through Funnel: ${it.mbps()} Mbit/s",
                it.describe(),
            )) }
            // The failure message falls back to the exception class name, and the test still goes
            // on to the tailnet leg.
            viaFunnel.onFailure { onStep(CameraConnectionTest.Step(
                CameraConnectionTest.Status.FAIL,
                "Through Funnel: failed",
                it.message ?: it.javaClass.simpleName,
            )) }

            // 2. The tailnet. A non-null result from connectNow is an error
            //    message and ends the test here.
            ServerLink.connectNow(authKey.takeUnless { it.isBlank() })?.let { error ->
                onStep(CameraConnectionTest.Step(
                    CameraConnectionTest.Status.FAIL,
                    "Tailscale didn't connect",
                    error + "\n\n" + Tsbridge.logs().lines().takeLast(6).joinToString("\n"),
                ))
                return@withContext
            }
            onStep(CameraConnectionTest.Step(
                CameraConnectionTest.Status.OK,
                "Connected to the tailnet",
                "Using the app's Tailscale node (the one uploads go over).",
            ))

            // 2a. Report whether the path to the server is direct or relayed.
            try {
                // Reads fields with opt* getters, so a missing latency_ms gives NaN and prints as
                // "NaN ms" instead of throwing.
                val ping = ServerLink.pingNow()
                val msg = String.format("%.0f ms", ping.optDouble("latency_ms"))
                // The direct flag chooses between OK and WARN; a relayed path still goes on to the
                // tailnet upload.
                if (ping.optBoolean("direct")) {
                    onStep(CameraConnectionTest.Step(
                        CameraConnectionTest.Status.OK,
                        "Direct connection to the NUC",
                        "${ping.optString("peer")} via ${ping.optString("endpoint")}, $msg -- no relay in the middle.",
                    ))
                } else {
                    onStep(CameraConnectionTest.Step(
                        CameraConnectionTest.Status.WARN,
                        "Relayed connection to the NUC",
                        "${ping.optString("peer")} via Tailscale's DERP relay " +
                            "\"${ping.optString("derp")}\", $msg. A direct path couldn't be " +
                            "set up from this network, so speed may be no better than Funnel.",
                    ))
                }
            } catch (e: Exception) {
                // Any exception from the ping ends the test without a tailnet upload.
                onStep(CameraConnectionTest.Step(
                    CameraConnectionTest.Status.FAIL,
                    "Can't reach the NUC on the tailnet",
                    e.message ?: e.javaClass.simpleName,
                ))
                return@withContext
            }

            val viaTailnet = runCatching {
                // Uses the Funnel host with the port that tailnetOnly returns, so the request
                // carries the same host name but travels over the tailnet client.
                val (tailnetClient, port) = ServerLink.tailnetOnly()
                upload(tailnetClient, "https://$host:$port$path", token, payload)
            }
            viaTailnet.onSuccess { onStep(CameraConnectionTest.Step(
                CameraConnectionTest.Status.OK,
                "Over the tailnet: ${it.mbps()} Mbit/s",
                it.describe(),
            )) }
            viaTailnet.onFailure { onStep(CameraConnectionTest.Step(
                CameraConnectionTest.Status.FAIL,
                "Over the tailnet: failed",
                it.message ?: it.javaClass.simpleName,
            )) }

            val funnel = viaFunnel.getOrNull()
            val tail = viaTailnet.getOrNull()
            if (funnel != null && tail != null) {
                // Never divides by zero, since millis is at least 1. Example: tailnet 80 vs Funnel
                // 40 gives 2.0, so OK with "2.0x faster"; 20 vs 40 gives 0.5, shown as 1/0.5, so
                // INFO with "2.0x slower".
                val ratio = tail.mbpsValue() / funnel.mbpsValue()
                onStep(CameraConnectionTest.Step(
                    if (ratio >= 1.2) CameraConnectionTest.Status.OK else CameraConnectionTest.Status.INFO,
                    String.format("Tailnet is %.1fx %s", if (ratio >= 1) ratio else 1 / ratio,
                        if (ratio >= 1) "faster" else "slower"),
                    "Funnel ${funnel.mbps()} vs tailnet ${tail.mbps()} Mbit/s for the same 10 MB.",
                ))
            }
        }

    /**
     * millis is client wall time for the whole request; serverMillis is the server's own figure,
     * or 0 when it reports none.
     */
    private class Upload(val bytes: Int, val millis: Long, val serverMillis: Long) {
        /**
         * bits / 1000 / ms equals decimal Mbit/s; e.g. 10,485,760 bytes in 2000 ms gives 41.9.
         */
        fun mbpsValue(): Double = bytes * 8.0 / 1000.0 / millis
        fun mbps(): String = String.format("%.1f", mbpsValue())
        /**
         * Megabytes here are binary (1,048,576), so the 10 MiB payload prints as 10.0 MB.
         */
        fun describe(): String = String.format("%.1f MB in %.1f s (server spent %.1f s receiving).",
            bytes / 1_048_576.0, millis / 1000.0, serverMillis / 1000.0)
    }

    /**
     * Timed raw POST of [payload] to [url]; the server may report its own
     * receive time as `server_millis`.
     */
    private fun upload(
        client: OkHttpClient,
        url: String,
        token: String,
        payload: ByteArray,
    ): Upload {
        // Derives a client with 120-second write and read timeouts for this call, leaving the
        // passed client's own settings unchanged.
        val c = client.newBuilder()
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .post(payload.toRequestBody(OCTET))
            .build()
        // Timing covers connection setup, the upload and reading the whole response body.
        val start = System.nanoTime()
        c.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            val elapsed = (System.nanoTime() - start) / 1_000_000
            // A non-2xx status throws IllegalStateException with the code and up to 200 body
            // characters, which run's runCatching turns into a failed step.
            check(resp.isSuccessful) { "HTTP ${resp.code}: ${body.take(200)}" }
            // A body that is not JSON is tolerated; server_millis then defaults to 0.
            val json = runCatching { JSONObject(body) }.getOrNull()
            // coerceAtLeast(1) keeps mbpsValue from dividing by zero on a sub-millisecond
            // response.
            return Upload(payload.size, elapsed.coerceAtLeast(1), json?.optLong("server_millis") ?: 0)
        }
    }
}
