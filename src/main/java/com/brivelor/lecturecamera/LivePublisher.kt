/*
 * Streams the recording's rendered frames live to browser viewers over WebRTC, with a WebSocket to
 * the wall backend carrying the signaling. The backend sends a watch-request for a session key,
 * and the device answers with a new PeerConnection and an offer. Answers and ICE candidates are
 * routed to the matching peer by session_key. All peers share one video track, fed from a capture
 * surface. That surface is handed to the relay with the first peer and withdrawn after the last
 * one closes. A lost socket drops every peer and retries with exponential backoff until release().
 */
package com.brivelor.lecturecamera

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.Surface
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Pushes the processed frames being rendered for the recording up to the
 * wall backend over WebRTC, signalled through a `publish` WebSocket, so the
 * class can be watched live while recording is in progress.
 *
 * Best-effort: connection, signaling and ICE failures are swallowed or lead to
 * a reconnect; nothing here throws into the recording pipeline. Frames come
 * from a capture surface that is attached to [relay] while at least one
 * viewer session exists and detached again when the last one closes.
 *
 * All PeerConnection/ICE/signaling work runs on the single [exec] thread, so
 * the messages of one WebSocket are handled in the order they arrived.
 */
class LivePublisher(
    private val context: Context,
    private val relay: GlFrameRelay,
) {
    /**
     * Per-viewer state. Local ICE candidates produced before the offer has gone out are held in
     * pendingCandidates and flushed right after the offer, so the viewer never gets a candidate
     * ahead of the offer.
     */
    private class Peer(val pc: PeerConnection) {
        var offerSent: Boolean = false
        val pendingCandidates = ArrayList<JSONObject>()
    }

    /**
     * Only this thread reads or writes peers, ws, stopped, liveAttached and reconnectDelayMs,
     * which is why every callback posts its work here instead of acting directly.
     */
    private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "live-publisher") }
    /**
     * Pings every 20 s keep the connection alive. A read timeout of 0 disables the timeout, so the
     * socket can sit idle between viewer requests.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * One EGL context is shared by the encoder factory, the decoder factory and the capture
     * helper. It is released last in release(), after everything that uses it.
     */
    private val eglBase = EglBase.create()
    /**
     * Keyed by the backend's session_key, with one entry per connected or connecting viewer.
     */
    private val peers = HashMap<String, Peer>()

    /**
     * Holds the socket currently in use. Listener callbacks compare against it to ignore events
     * from replaced sockets, and a null value lets a scheduled reconnect go ahead.
     */
    private var ws: WebSocket? = null

    /**
     * Set once by release(). After that, connect() and scheduleReconnect() do nothing.
     */
    private var stopped = false

    /**
     * Tracks whether captureSurface is currently handed to the relay, so setLiveSurface is called
     * only on the first attach and the last detach.
     */
    private var liveAttached = false
    /**
     * Backoff delay for the next reconnect attempt. It doubles after each scheduled attempt and is
     * reset when a socket opens.
     */
    private var reconnectDelayMs = INITIAL_RECONNECT_MS

    private val factory: PeerConnectionFactory
    private val videoSource: VideoSource
    private val videoTrack: VideoTrack
    private val captureHelper: SurfaceTextureHelper
    private val captureSurface: Surface

    init {
        // PeerConnectionFactory must be initialized once per process before any factory is built.
        ensureInitialized(context)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        // The false argument marks the source as a camera-like feed rather than a screencast.
        videoSource = factory.createVideoSource(false)
        videoTrack = factory.createVideoTrack("cctv", videoSource)

        // Frames drawn into captureSurface are forwarded to the video source.
        captureHelper = SurfaceTextureHelper.create(
            "live-capture",
            eglBase.eglBaseContext,
        )
        // Matches the size passed to relay.setLiveSurface in attachLive, so frames drawn into the
        // surface fill the texture exactly.
        captureHelper.setTextureSize(LIVE_WIDTH, LIVE_HEIGHT)
        captureSurface = Surface(captureHelper.surfaceTexture)
        // Marks the source as started before any frame is delivered to it.
        videoSource.capturerObserver.onCapturerStarted(true)
        captureHelper.startListening { frame -> videoSource.capturerObserver.onFrameCaptured(frame) }
    }

    /**
     * Only kicks off the first connection. Any later reconnects are scheduled internally from
     * connect() and onDisconnected().
     */
    fun start() {
        post { connect() }
    }

    fun release() {
        // The teardown is queued behind any pending work, so in-flight signaling finishes first.
        // Each dispose is wrapped in runCatching so one failure cannot skip the rest.
        post {
            stopped = true
            ws?.close(1000, "recording stopped")
            ws = null
            // closePeer detaches the capture surface with the last peer.
            peers.keys.toList().forEach { closePeer(it, notify = false) }
            runCatching { captureHelper.stopListening() }
            runCatching { videoSource.capturerObserver.onCapturerStopped() }
            runCatching { captureHelper.dispose() }
            runCatching { captureSurface.release() }
            runCatching { videoTrack.dispose() }
            runCatching { videoSource.dispose() }
            runCatching { factory.dispose() }
            runCatching { eglBase.release() }
        }
        // shutdown() does not cancel queued tasks, so the teardown block above still runs. Every
        // post() after this point is rejected and silently dropped.
        exec.shutdown()
        http.dispatcher.executorService.shutdown()
    }

    private fun post(block: () -> Unit) {
        try {
            exec.execute(block)
        } catch (e: RejectedExecutionException) {
            // release() already shut the executor down -- safe to ignore.
        }
    }

    private fun connect() {
        // Checked here as well because a reconnect queued before release() can still reach this
        // point.
        if (stopped) return
        val base = WallBackendStore.getBaseUrl(context)
            ?: "https://lecture-camera.example"
        val deviceId = WallBackendStore.getDeviceId(context)
        val token = WallBackendStore.getToken(context)
        if (deviceId.isNullOrBlank() || token.isNullOrBlank()) {
            // No paired device yet -- check again later.
            scheduleReconnect()
            return
        }
        val wsBase = base.trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val url = "$wsBase/ws/publish/${Uri.encode(deviceId)}?token=${Uri.encode(token)}"
        ws = http.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    post {
                        // Resetting here means a later drop starts its backoff at 2 s again, not
                        // at the last delay reached.
                        reconnectDelayMs = INITIAL_RECONNECT_MS
                        Log.i(TAG, "publisher connected")
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Every message for this connection goes through the same
                    // single-threaded executor — required ordering, see class doc.
                    post {
                        // Drops messages from a socket that has since been replaced or cleared.
                        if (webSocket != ws) return@post
                        handleMessage(text)
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // Only the current socket triggers teardown, so a late close from an old
                    // socket cannot drop the peers of the new one.
                    post { if (webSocket == ws) onDisconnected() }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    post {
                        Log.w(TAG, "publisher connection failed: ${t.message}")
                        if (webSocket == ws) onDisconnected()
                    }
                }
            },
        )
    }

    /**
     * No end messages are sent here because the socket is already gone. Viewers must reconnect
     * through a fresh watch-request.
     */
    private fun onDisconnected() {
        ws = null
        val abandoned = peers.keys.toList()
        abandoned.forEach { closePeer(it, notify = false) }
        scheduleReconnect()
    }

    /**
     * The delay used is the value before doubling. Trace: 2000, 4000, 8000, 16000, then 30000
     * (since 32000 is capped) and 30000 from then on.
     */
    private fun scheduleReconnect() {
        if (stopped) return
        val delay = reconnectDelayMs
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(MAX_RECONNECT_MS)
        // Sleeping on a separate daemon thread keeps exec free for signaling. The ws == null check
        // skips the attempt if a connection already exists by then.
        Thread {
            Thread.sleep(delay)
            post { if (ws == null) connect() }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Does nothing while disconnected. Messages sent in that state are lost, not queued.
     */
    private fun send(json: JSONObject) {
        ws?.send(json.toString())
    }

    /**
     * Unparsable text and unknown types are ignored. A missing session_key reads as an empty
     * string, which matches no peer.
     */
    private fun handleMessage(text: String) {
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        val key = msg.optString("session_key")
        when (msg.optString("type")) {
            "watch-request" -> {
                if (key.isEmpty()) return
                startPeer(key)
            }
            "answer" -> {
                // Answers for unknown or already closed sessions are ignored because the lookup
                // yields null.
                peers[key]?.pc?.setRemoteDescription(
                    LoggingSdpObserver("setRemote"),
                    SessionDescription(SessionDescription.Type.ANSWER, msg.optString("sdp")),
                )
            }
            "ice-candidate" -> {
                val c = msg.optJSONObject("candidate") ?: return
                // Candidates with an empty candidate string are dropped. A missing sdpMid defaults
                // to "0" and a missing line index defaults to 0.
                val candidate = c.optString("candidate").takeIf { it.isNotEmpty() } ?: return
                peers[key]?.pc?.addIceCandidate(
                    IceCandidate(c.optString("sdpMid", "0"), c.optInt("sdpMLineIndex", 0), candidate),
                )
            }
            "end" -> closePeer(key, notify = false)
        }
    }

    /**
     * A repeated watch-request for the same key tears down the old peer first, so each key maps to
     * at most one PeerConnection.
     */
    private fun startPeer(sessionKey: String) {
        closePeer(sessionKey, notify = false)
        val rtc = PeerConnection.RTCConfiguration(iceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // GATHER_ONCE stops candidate gathering once the initial set is complete. No new
            // candidates are produced when the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        val pc = factory.createPeerConnection(
            rtc,
            object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate) {
                    // Fires on a WebRTC thread, so the work is moved to exec before peers is
                    // touched.
                    post { sendCandidate(sessionKey, candidate) }
                }

                // Runs on a WebRTC thread. Only the FAILED state is acted on, and the close is
                // posted with notify so the backend learns the session ended.
                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                    Log.i(TAG, "session $sessionKey: $newState")
                    if (newState == PeerConnection.PeerConnectionState.FAILED) {
                        post { closePeer(sessionKey, notify = true) }
                    }
                }

                override fun onSignalingChange(s: PeerConnection.SignalingState) {}
                override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
                override fun onIceConnectionReceivingChange(b: Boolean) {}
                override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
                override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
                override fun onAddStream(s: MediaStream) {}
                override fun onRemoveStream(s: MediaStream) {}
                override fun onDataChannel(d: DataChannel) {}
                override fun onRenegotiationNeeded() {}
                override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
            },
        ) ?: return

        // Every peer sends the same shared videoTrack, so one stream of captured frames feeds all
        // viewers.
        val sender = pc.addTrack(videoTrack, listOf("cctv-stream"))
        capBitrate(sender)
        val peer = Peer(pc)
        // The peer is registered before attachLive() so closePeer's empty check sees it.
        // attachLive only acts for the first peer.
        peers[sessionKey] = peer
        attachLive()
        // Offer flow: createOffer, then setLocalDescription with the created offer, then, once
        // that succeeds, the offer is sent on exec followed by any buffered candidates.
        pc.createOffer(
            object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(d: SessionDescription) {}
                        override fun onSetSuccess() {
                            post {
                                // Identity check: if this peer was closed or replaced by a newer
                                // watch-request for the same key, its stale offer is not sent.
                                if (peers[sessionKey] !== peer) return@post
                                send(JSONObject()
                                    .put("type", "offer")
                                    .put("session_key", sessionKey)
                                    .put("sdp", desc.description))
                                peer.offerSent = true
                                peer.pendingCandidates.forEach { send(it) }
                                peer.pendingCandidates.clear()
                            }
                        }

                        override fun onCreateFailure(e: String) {}
                        override fun onSetFailure(e: String) {
                            Log.w(TAG, "setLocalDescription failed: $e")
                            post { closePeer(sessionKey, notify = true) }
                        }
                    }, desc)
                }

                override fun onSetSuccess() {}
                override fun onCreateFailure(e: String) {
                    Log.w(TAG, "createOffer failed: $e")
                    post { closePeer(sessionKey, notify = true) }
                }

                override fun onSetFailure(e: String) {}
            },
            MediaConstraints(),
        )
    }

    /**
     * Candidates for a session that no longer exists are dropped.
     */
    private fun sendCandidate(sessionKey: String, candidate: IceCandidate) {
        val peer = peers[sessionKey] ?: return
        val msg = JSONObject()
            .put("type", "ice-candidate")
            .put("session_key", sessionKey)
            .put(
                "candidate",
                JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex),
            )
        // Candidates can arrive before the offer is sent -- buffer until then.
        if (peer.offerSent) send(msg) else peer.pendingCandidates.add(msg)
    }

    /**
     * Safe to call twice, since the second call finds no entry and returns. With notify set, end
     * is sent before the connection closes.
     */
    private fun closePeer(sessionKey: String, notify: Boolean) {
        val peer = peers.remove(sessionKey) ?: return
        if (notify) send(JSONObject().put("type", "end").put("session_key", sessionKey))
        runCatching { peer.pc.close() }
        runCatching { peer.pc.dispose() }
        if (peers.isEmpty()) detachLive()
    }

    /**
     * The relay then draws each frame into captureSurface at the live size as well.
     */
    private fun attachLive() {
        if (liveAttached) return
        relay.setLiveSurface(captureSurface, LIVE_WIDTH, LIVE_HEIGHT)
        liveAttached = true
    }

    private fun detachLive() {
        if (!liveAttached) return
        // Wrapped in runCatching so the flag is still cleared if the relay throws.
        runCatching { relay.setLiveSurface(null) }
        liveAttached = false
    }

    /**
     * Applies to every encoding of the sender, limiting each to 2.5 Mbps and 20 fps. A null sender
     * is skipped.
     */
    private fun capBitrate(sender: RtpSender?) {
        sender ?: return
        val params = sender.parameters
        params.encodings.forEach { encoding ->
            encoding.maxBitrateBps = LIVE_MAX_BITRATE
            encoding.maxFramerate = LIVE_FPS
        }
        sender.setParameters(params)
    }

    /**
     * Parses stored JSON such as [{"urls":["turn:h"],"username":"u","credential":"p"}]. urls may
     * be a string or an array, and entries without urls are skipped.
     */
    private fun iceServers(): List<PeerConnection.IceServer> {
        val out = mutableListOf<PeerConnection.IceServer>()
        val raw = WallBackendStore.getIceServers(context)
        // On a parse error, the servers already added are kept and the rest are skipped.
        runCatching {
            val arr = JSONArray(raw ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val urls = when (val u = o.opt("urls")) {
                    is JSONArray -> (0 until u.length()).map { u.getString(it) }
                    is String -> listOf(u)
                    else -> emptyList()
                }
                if (urls.isEmpty()) continue
                val b = PeerConnection.IceServer.builder(urls)
                if (o.has("username")) b.setUsername(o.getString("username"))
                if (o.has("credential")) b.setPassword(o.getString("credential"))
                out.add(b.createIceServer())
            }
        }
        // Used when nothing usable was stored, so ICE still has a STUN server to query.
        if (out.isEmpty()) {
            out.add(PeerConnection.IceServer.builder(FALLBACK_STUN).createIceServer())
        }
        return out
    }

    /**
     * Only logs failures. A failed setRemoteDescription for an answer therefore leaves the peer
     * open.
     */
    private class LoggingSdpObserver(private val what: String) : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String) { Log.w(TAG, "$what failed: $e") }
        override fun onSetFailure(e: String) { Log.w(TAG, "$what failed: $e") }
    }

    companion object {
        private const val TAG = "LivePublisher"
        private const val FALLBACK_STUN = "stun:stun.l.google.com:19302"
        private const val INITIAL_RECONNECT_MS = 2_000L
        private const val MAX_RECONNECT_MS = 30_000L
        /**
         * Public so other code can match the 1280x720, 20 fps live format.
         */
        const val LIVE_WIDTH = 1280
        const val LIVE_HEIGHT = 720
        const val LIVE_FPS = 20
        const val LIVE_MAX_BITRATE = 2_500_000

        /**
         * Volatile together with the check inside the lock (double-checked locking) ensures
         * initialize runs only once, even when instances are created on several threads.
         */
        @Volatile
        private var initialized = false

        private fun ensureInitialized(context: Context) {
            if (initialized) return
            synchronized(this) {
                if (!initialized) {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                            .createInitializationOptions(),
                    )
                    initialized = true
                }
            }
        }
    }
}
