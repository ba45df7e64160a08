package com.brivelor.lecturecamera

import android.content.Context
import android.net.Uri
import android.util.Log
import com.brivelor.ts.tsbridge.InterfaceProvider
import com.brivelor.ts.tsbridge.Tsbridge
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Keeps the phone reaching the server: over Tailscale when it can, and over
 * the Funnel domain otherwise.
 *
 * The tailnet node is the Tsbridge binding, and the phone talks to the server
 * through its local forwarder. A background loop connects, health-checks the
 * node, and restarts it after repeated failures, while uploads fall back to
 * Funnel in the meantime.
 */
object ServerLink {
    private const val TAG = "ServerLink"
    private const val MIN_BACKOFF_MS = 30_000L    // after a failed tailnet connect
    private const val MAX_BACKOFF_MS = 600_000L   // upper bound of the doubling backoff
    private const val NO_KEY_RETRY_MS = 30 * 60_000L // server has nothing to hand out
    private const val HEALTH_INTERVAL_MS = 60_000L // while the tailnet is believed up
    private const val NOT_ENROLLED_RETRY_MS = 15_000L // first pairing can land any moment
    private const val FAILURES_BEFORE_RESTART = 2 // blips happen; a restart costs a reconnect

    /** The path uploads are going over, for the Settings display. */
    enum class Path { TAILSCALE, FUNNEL }

    @Volatile
    var status: Status = Status(null, false, false, null, "", null, null, 0L)
        private set

    /**
     * Everything the UI needs to describe the state in words a non-technical
     * user can act on. [path] is where upload traffic is actually going
     * (null when nothing is known yet); the rest explains that, or if the
     * tailnet is down, why and when it will next be retried.
     */
    data class Status(
        val path: Path?,
        /** True once the tailnet node is running. */
        val tailnetUp: Boolean,
        val connecting: Boolean,
        val direct: Boolean?,
        val relay: String,
        val latencyMs: Double?,
        val tailnetError: String?,
        val retryAtMs: Long,
    ) {
        /** Whether the request in hand would travel over the tailnet right now. */
        val isTailscale: Boolean get() = tailnetUp && path != Path.FUNNEL

        /** One line for the pill in Settings. */
        val headline: String get() = when {
            isTailscale -> buildString {
                append("Tailscale")
                when (direct) {
                    true -> append(" · direct")
                    false -> append(" · relayed${if (relay.isNotEmpty()) " ($relay)" else ""}")
                    null -> {}
                }
                // No decimals, so 12.6 shows as "13 ms".
                latencyMs?.let { append(" · %.0f ms".format(it)) }
            }
            firstConnect -> if (path == Path.FUNNEL) "Funnel (Tailscale connecting…)"
                            else "Connecting to Tailscale…"
            else -> "Funnel (backup)"
        }

        /** One paragraph for the details line under it. */
        val detail: String get() = when {
            isTailscale ->
                if (direct == false)
                    "Over the tailnet, through a Tailscale relay server: a direct " +
                    "connection to the server couldn't be set up from this network."
                else "Over the tailnet, straight to the server."
            firstConnect ->
                "Uploads use Funnel until Tailscale is ready."
            else -> buildString {
                append("Tailscale isn't reachable from this network")
                tailnetError?.let { append(": $it") }
                append(".")
                when {
                    connecting -> append(" Reconnecting now…")
                    retryAtMs > 0 -> {
                        // Integer division rounds down: 90 s left shows "1 min", 59 s shows
                        // "shortly", and a time already past is clamped to 0.
                        val minutes = ((retryAtMs - System.currentTimeMillis()) / 60_000)
                            .coerceAtLeast(0)
                        append(if (minutes < 1) " Retrying shortly."
                               else " Retrying in $minutes min.")
                    }
                }
            }
        }

        /** Tailscale hasn't come up and no failure has been recorded yet. */
        private val firstConnect: Boolean get() = !tailnetUp && tailnetError == null
    }

    /** Where to send things when the tailnet is up. */
    private class Route(val host: String, val port: Int, val client: OkHttpClient)

    @Volatile private var route: Route? = null
    @Volatile private var consecutiveFailures = 0
    @Volatile private var started = false
    private lateinit var appContext: Context
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /** Cuts the supervisor's wait short, e.g. after the node was restarted. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Serializes connects. */
    private val connectLock = Mutex()

    val funnelClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Best-effort: start watching and connecting. Returns immediately.
     * Before enrollment this just idles — the loop wakes every
     * [NOT_ENROLLED_RETRY_MS] to notice the first pairing — and once
     * enrolled, every failure leaves uploads on Funnel through the
     * interceptor instead.
     */
    @Synchronized
    fun start(context: Context) {
        // @Synchronized makes this check and the set below one step, so the loop is launched only
        // once.
        if (started) return
        started = true
        // Keep the application context, which outlives any Activity passed in.
        appContext = context.applicationContext
        scope.launch { superviseLoop() }
    }

    /**
     * The tailnet-only client and the local forwarder port. Throws when
     * Tailscale isn't connected.
     */
    fun tailnetOnly(): Pair<OkHttpClient, Int> {
        val r = route ?: throw IOException("Tailscale is not connected")
        return r.client to r.port
    }

    /**
     * Client-initiated connect, for the Settings reconnect button. Brings the
     * tailnet node up and reports what happened.
     *
     * [keyOverride] swaps in another auth_key for one connect (never
     * persisted). While a tailnet is up and no override is given, this does
     * nothing.
     *
     * @return null on success (or when already connected), otherwise the
     *   failure in plain words for a dialog.
     */
    suspend fun connectNow(keyOverride: String? = null): String? {
        if (!started) return "not started"
        // Already connected, and no other key was asked for, so there is nothing to do.
        if (route != null && keyOverride.isNullOrBlank()) return null
        // connect() returns the first ping's Result, and only exceptions thrown by connect()
        // itself become a message; a connect whose first ping failed still counts as success here.
        return runCatching { connect(keyOverride) }
            .fold({ null }, { it.message ?: it.javaClass.simpleName })
    }

    /**
     * Ping the server node over the tailnet (direct vs relayed and latency),
     * publishing the result to the status. Blocks for up to the ping
     * timeout — call off the main thread.
     */
    fun pingNow(): JSONObject {
        val host = serverHost() ?: throw IOException("no server address")
        // Only the first label of the host is passed, so "srv.example.ts.net" pings "srv".
        val p = JSONObject(Tsbridge.ping(host.substringBefore('.'), 15L))
        val direct = p.optBoolean("direct")
        val relay = p.optString("derp")
        // optDouble yields NaN when the field is missing, and that becomes null.
        val latency = p.optDouble("latency_ms").takeIf { !it.isNaN() }
        status = status.copy(direct = direct, relay = relay, latencyMs = latency)
        return p
    }

    /**
     * Describes the device's network interfaces to the tailnet node, one
     * line per interface: name|index|mtu|flags|addrs.
     */
    object AndroidInterfaces : InterfaceProvider {
        override fun interfaces(): String = buildString {
            val all = runCatching {
                // getNetworkInterfaces can return null, which becomes an empty list.
                NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
            }.getOrDefault(emptyList())
            for (nif in all) {
                val flags = buildList {
                    if (runCatching { nif.isUp }.getOrDefault(false)) add("up")
                    if (runCatching { nif.isLoopback }.getOrDefault(false)) add("loopback")
                    if (runCatching { nif.supportsMulticast() }.getOrDefault(false)) add("multicast")
                    if (runCatching { nif.isPointToPoint }.getOrDefault(false)) add("p2p")
                }.joinToString(",")
                val addrs = nif.interfaceAddresses.mapNotNull { ia ->
                    when (val a = ia.address) {
                        is Inet4Address -> "${a.hostAddress}/${ia.networkPrefixLength.toInt()}"
                        // drop the %scope suffix
                        is Inet6Address -> "${a.hostAddress?.substringBefore('%')}/" +
                            "${ia.networkPrefixLength.toInt()}"
                        else -> null
                    }
                }.joinToString(",")
                // one line per interface: name|index|mtu|flags|addrs
                appendLine(
                    "${nif.name}|${nif.index}" +
                        "|${runCatching { nif.mtu }.getOrDefault(1500)}" +
                        "|$flags|$addrs"
                )
            }
        }
    }

    internal suspend fun superviseLoop() {
        var backoff = MIN_BACKOFF_MS
        while (true) {
            // Until the device is paired, the loop never connects and only polls every 15 s.
            val wait = if (!WallBackendStore.isConfigured(appContext)) {
                // Not paired yet: check again soon and quietly.
                NOT_ENROLLED_RETRY_MS
            } else if (route == null) {
                try {
                    connect(null)
                    backoff = MIN_BACKOFF_MS
                    HEALTH_INTERVAL_MS
                } catch (e: NoKeyException) {
                    markDown(e.message, NO_KEY_RETRY_MS)
                    NO_KEY_RETRY_MS
                } catch (e: Exception) {
                    markDown(e.message ?: e.javaClass.simpleName, backoff)
                    // Returns the current wait, then doubles it: 30 s, 60 s, 120 s, 240 s, 480 s,
                    // then 600 s from then on.
                    backoff.also { backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS) }
                }
            } else {
                // Blocks for up to the ping timeout, which is fine on the IO dispatcher.
                checkHealth()
                // checkHealth() may have torn the route down.
                if (route == null) MIN_BACKOFF_MS else HEALTH_INTERVAL_MS
            }
            // Waiting on the channel instead of delay() lets a send on [wake]
            // end the wait early.
            withTimeoutOrNull(wait) { wake.receive() }
        }
    }

    private class NoKeyException(msg: String) : Exception(msg)

    /**
     * Join the tailnet, with [keyOverride] or a key fetched from the server,
     * and route the server host through the local forwarder. Returns the
     * result of the first ping over the new route.
     */
    private suspend fun connect(keyOverride: String?): Result<JSONObject> = connectLock.withLock {
        val config = WallBackendStore.getBaseUrl(appContext) ?: throw IOException("not enrolled")
        val base = config.trimEnd('/')
        val deviceId = WallBackendStore.getDeviceId(appContext) ?: throw IOException("not enrolled")
        val token = WallBackendStore.getToken(appContext) ?: throw IOException("not enrolled")
        val host = Uri.parse(base).host ?: throw IOException("bad server address $base")
        /**
         * The finally below clears this on every exit, including a throw.
         */
        status = status.copy(connecting = true)
        try {
            val key = keyOverride?.trim()?.takeIf(String::isNotEmpty)
                ?: fetchKey(base, deviceId, token)
            // Clearing the route before restarting the node makes the interceptor send everything
            // over Funnel until the new forwarder is in place.
            route = null
            Tsbridge.setInterfaceProvider(AndroidInterfaces)

            val stateDir = File(appContext.filesDir, "tailscale").apply { mkdirs() }
            // For a device id ending "42_AB:CD" this gives "kii-cam-42-ab-cd": lowercased, with
            // anything outside a-z, 0-9 and "-" turned into "-".
            val hostname = "kii-cam-" +
                deviceId.takeLast(8).lowercase().replace(Regex("[^a-z0-9-]"), "-")
            try {
                Tsbridge.start(stateDir.absolutePath, key, hostname, 45L)
            } catch (error: Exception) {
                // Stop the node on a failed start so no half-started node is left running before
                // the next attempt.
                Tsbridge.stop()
                throw IOException(shortError(error))
            }

            val port = Tsbridge.forward("$host:443").toInt()
            val routed = funnelClient.newBuilder().dns(object : Dns {
                // The server host resolves to the local forwarder;
                // everything else resolves normally.
                override fun lookup(hostname: String) = if (hostname == host)
                    // Only the address changes; the URL keeps the server's name, so TLS and the
                    // Host header still name the server while the bytes go to the local forwarder.
                    listOf(InetAddress.getByName("127.0.0.1"))
                else Dns.SYSTEM.lookup(hostname)
            }).build()
            route = Route(host, port, routed)
            // A new route starts with a clean failure count.
            consecutiveFailures = 0
            status = status.copy(
                path = null,
                tailnetUp = true,
                connecting = false,
                tailnetError = null,
                retryAtMs = 0L,
            )
            Log.i(TAG, "tailnet up as $hostname, forwarding 127.0.0.1:$port -> $host:443")
            // A failed first ping is kept in the Result and does not undo the new route.
            runCatching { pingNow() }
        } finally {
            // Never leave the panel showing a connect in progress.
            status = status.copy(connecting = false)
        }
    }

    private fun fetchKey(base: String, deviceId: String, token: String): String {
        val req = Request.Builder()
            .url("$base/api/v1/devices/${Uri.encode(deviceId)}/tailscale-test-key")
            .header("Authorization", "Bearer $token")
            .build()
        funnelClient.newCall(req).execute().use { resp ->
            if (resp.code == 404) throw NoKeyException("the server has no Tailscale key to hand out")
            if (!resp.isSuccessful) throw IOException("couldn't get a Tailscale key (HTTP ${resp.code})")
            val body = resp.body?.string().orEmpty()
            // A body without auth_key throws here and is handled like any other failed connect.
            return JSONObject(body).getString("auth_key")
        }
    }

    private fun checkHealth() {
        val r = route ?: return
        try {
            pingNow()
            consecutiveFailures = 0
        } catch (e: Exception) {
            noteTailnetFailure(r, "server didn't answer over the tailnet (${shortError(e)})")
        }
    }

    /**
     * Records a failure on [failedRoute]; after [FAILURES_BEFORE_RESTART] in a
     * row the node is stopped and the supervisor woken to reconnect.
     */
    private fun noteTailnetFailure(failedRoute: Route, reason: String) {
        // Ignore failures reported against a route that has since been torn down or replaced, so a
        // late error from an old connection never counts toward restarting a fresh one.
        if (route !== failedRoute) return
        status = status.copy(tailnetError = reason)
        consecutiveFailures++
        if (consecutiveFailures >= FAILURES_BEFORE_RESTART) {
            Log.w(TAG, "tailnet unhealthy, restarting: $reason")
            route = null
            Tsbridge.stop()
            markDown(reason, MIN_BACKOFF_MS)
            // The channel is conflated, so this never blocks, and several wakes before the loop
            // reads collapse into one.
            wake.trySend(Unit)
        }
    }

    private fun markDown(reason: String?, retryInMs: Long) {
        route = null
        status = status.copy(
            path = status.path?.let { Path.FUNNEL },
            tailnetUp = false,
            connecting = false,
            direct = null,
            relay = "",
            latencyMs = null,
            tailnetError = reason,
            retryAtMs = System.currentTimeMillis() + retryInMs,
        )
    }

    /** Interceptor for the shared upload client: tailnet first, Funnel fallback. */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        // Read the route once so the host check, the call and the failure report all refer to the
        // same route even if another thread replaces it.
        val r = route
        // Upgrade requests (WebSockets) go straight through.
        if (r != null && request.url.host == r.host &&
            request.header("Upgrade") == null
        ) {
            try {
                val url = request.url.newBuilder().port(r.port).build()
                val tailnetRequest = request.newBuilder().url(url).build()
                // Carry over the call's timeouts.
                val client = r.client.newBuilder()
                    .connectTimeout(chain.connectTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(chain.readTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
                    .writeTimeout(chain.writeTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
                    .build()
                val response = client.newCall(tailnetRequest).execute()
                // Any successful tailnet response clears the failure count, so only failures in a
                // row lead to a restart.
                consecutiveFailures = 0
                recordPath(Path.TAILSCALE)
                return@Interceptor response
            } catch (e: IOException) {
                // Don't fall back if the call was cancelled — the fallback
                // would re-run the request just to be thrown away.
                if (chain.call().isCanceled()) throw e
                Log.w(TAG, "tailnet request failed, using Funnel: ${e.message}")
                noteTailnetFailure(r, e.message ?: e.javaClass.simpleName)
                // Sends the original request, with its original port, on the normal path.
                return@Interceptor chain.proceed(request).also { recordPath(Path.FUNNEL) }
            }
        }
        chain.proceed(request).also {
            // Only calls to the server host while no route exists mark the path as Funnel; other
            // hosts leave it alone.
            if (r == null && request.url.host == serverHost()) {
                recordPath(Path.FUNNEL)
            }
        }
    }

    private fun recordPath(path: Path) {
        // Skip the write when nothing changed, so repeated calls do not replace the status object.
        if (status.path != path) status = status.copy(path = path)
    }

    private fun serverHost(): String? =
        if (::appContext.isInitialized)
            WallBackendStore.getBaseUrl(appContext)?.let { Uri.parse(it).host }
        else null

    /** Engine errors can be multi-line; the UI wants one short line. */
    private fun shortError(e: Throwable): String =
        (e.message ?: e.javaClass.simpleName).lineSequence().first().take(160)
}
