package com.brivelor.lecturecamera

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Stored backend connection details and camera settings for this station, plus self-enrollment
 * with the backend (see [selfEnrollIfNeeded]).
 */
object WallBackendStore {

    private const val PREFS = "wall_backend"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_ICE_SERVERS = "ice_servers"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_TOKEN = "token"

    /**
     * Camera IPv4 address; the RTSP URL is built from it. An empty value means no camera is configured.
     */
    private const val KEY_CAMERA_IP = "camera_ip"

    /** Camera login used in the RTSP URL. */
    private const val KEY_CAMERA_USER = "camera_user"
    private const val KEY_CAMERA_PASSWORD = "camera_password"

    /**
     * Legacy full-URL field; its host is used when no camera IP is stored, and it is removed when a
     * camera IP is saved.
     */
    private const val KEY_LEGACY_RTSP_URL = ""

    // === HARDCODED CAMERA DEFAULTS ===
    const val CAMERA_SUBNET_PREFIX = ""
    const val DEFAULT_CAMERA_IP = ""
    /** RTSP port and the main + sub stream paths. */
    const val CAMERA_RTSP_PORT = 554
    const val CAMERA_RTSP_PATH = "/Streaming/Channels/101"
    const val CAMERA_RTSP_PREVIEW_PATH = "/Streaming/Channels/102"

    /** Shared HTTP client for backend requests. */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .writeTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .addInterceptor(ServerLink.interceptor)
        .build()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getBaseUrl(context: Context): String? = prefs(context).getString(KEY_BASE_URL, null)
    fun getDeviceId(context: Context): String? = prefs(context).getString(KEY_DEVICE_ID, null)
    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    /** The configured camera IP, or null if none is set. */
    fun getCameraIp(context: Context): String? {
        val p = prefs(context)
        val v = p.getString(KEY_CAMERA_IP, null)
        if (v != null) {
            // This stored address is migrated to the empty "no camera" value.
            if (v == "192.168.88.100") {
                saveCameraIp(context, DEFAULT_CAMERA_IP)
                return DEFAULT_CAMERA_IP.takeIf { it.isNotBlank() }
            }
            return v.takeIf { it.isNotBlank() }
        }
        // Fall back to the host of the legacy full-URL setting.
        val legacy = p.getString(KEY_LEGACY_RTSP_URL, null)?.takeIf { it.isNotBlank() }
        if (legacy != null) {
            return runCatching {
                Uri.parse(legacy.trim()).host
            }.getOrNull()
        }
        return null
    }

    /**
     * Stores the trimmed camera IP (null stores an empty value) and drops the legacy full-URL key.
     */
    fun saveCameraIp(context: Context, ip: String?) {
        prefs(context).edit()
            .putString(KEY_CAMERA_IP, ip?.trim() ?: "")
            .remove(KEY_LEGACY_RTSP_URL)
            .apply()
    }

    /** Camera user; "admin" when unset or blank. */
    fun getCameraUser(context: Context): String =
        prefs(context).getString(KEY_CAMERA_USER, null)?.takeIf { it.isNotBlank() } ?: "admin"

    /** Camera password; a default when unset. */
    fun getCameraPassword(context: Context): String =
        prefs(context).getString(KEY_CAMERA_PASSWORD, null) ?: "CAMERA_PASSWORD_PLACEHOLDER"

    /** True when a camera password has been stored. */
    fun hasCustomCameraPassword(context: Context): Boolean =
        prefs(context).contains(KEY_CAMERA_PASSWORD)

    /** Store station-wide camera login. A null password leaves the stored password unchanged. */
    fun saveCameraLogin(context: Context, user: String, password: String?) {
        val e = prefs(context).edit().putString(KEY_CAMERA_USER, user.trim())
        if (password != null) e.putString(KEY_CAMERA_PASSWORD, password)
        e.apply()
    }

    /** Restore camera login fields to their defaults -- clears any stored user and password. */
    fun resetCameraLogin(context: Context) {
        prefs(context).edit().remove(KEY_CAMERA_USER).remove(KEY_CAMERA_PASSWORD).apply()
    }

    /**
     * The main-stream RTSP URL built from the camera IP and login. Null when no camera IP is set.
     */
    fun getRtspUrl(context: Context): String? {
        val ip = getCameraIp(context) ?: return null
        return rtspUrl(ip, getCameraUser(context), getCameraPassword(context))
    }

    /** The sub-stream RTSP URL; null when no camera IP is set. */
    fun getRtspPreviewUrl(context: Context): String? {
        val ip = getCameraIp(context) ?: return null
        return rtspUrl(ip, getCameraUser(context), getCameraPassword(context), CAMERA_RTSP_PREVIEW_PATH)
    }

    /** Builds an RTSP URL with optional `user[:password]@` credentials. */
    fun rtspUrl(
        ip: String,
        user: String,
        password: String,
        path: String = CAMERA_RTSP_PATH
    ): String {
        val u = Uri.encode(user)
        val p = Uri.encode(password)
        val auth = when {
            u.isEmpty() -> ""
            p.isEmpty() -> "$u@"
            else -> "$u:$p@"
        }
        return "rtsp://$auth$ip:$CAMERA_RTSP_PORT$path"
    }

    /**
     * Normalizes user IP input:
     *   * blank -> "" (explicit no-camera; distinct from null which means invalid input),
     *   * four numeric parts in 0..255, the last not 0 or 255 -> the joined address,
     * anything else -> null.
     */
    fun normalizeCameraIp(input: String): String? {
        val t = input.trim()
        if (t.isEmpty()) return ""
        val composed = if (t.all { it.isDigit() }) CAMERA_SUBNET_PREFIX + t else t
        val parts = composed.split('.')
        if (parts.size != 4) return null
        val octets = parts.map { seg ->
            if (seg.isEmpty() || seg.length > 3 || !seg.all { it.isDigit() }) return null
            val v = seg.toInt()
            if (v !in 0..255) return null
            v
        }
        if (octets[3] == 0 || octets[3] == 255) return null
        return octets.joinToString(".")
    }

    /** The stored WebRTC ICE server JSON, or null if none has been saved. */
    fun getIceServers(context: Context): String? =
        prefs(context).getString(KEY_ICE_SERVERS, null)

    /** Stores the ICE server JSON. */
    fun saveIceServers(context: Context, json: String) {
        prefs(context).edit().putString(KEY_ICE_SERVERS, json).apply()
    }

    fun isConfigured(context: Context): Boolean =
        !getBaseUrl(context).isNullOrBlank()
            && !getDeviceId(context).isNullOrBlank()
            && !getToken(context).isNullOrBlank()

    fun save(context: Context, baseUrl: String, deviceId: String, token: String) {
        prefs(context).edit()
            .putString(KEY_BASE_URL, baseUrl)
            .putString(KEY_DEVICE_ID, deviceId.trim())
            .putString(KEY_TOKEN, token.trim())
            .apply()
    }

    /** Outcome of [selfEnrollIfNeeded] / [forceEnroll]. */
    sealed class EnrollResult {
        object AlreadyConfigured : EnrollResult()
        data class Enrolled(val deviceId: String) : EnrollResult()
        data class Failed(val message: String) : EnrollResult()
    }

    /**
     * Enrolls this device with the backend, storing the issued device id and token.
     * Runs on the IO dispatcher.
     *
     * No-op if already configured.
     */
    suspend fun selfEnrollIfNeeded(context: Context, displayName: String): EnrollResult {
        if (isConfigured(context)) return EnrollResult.AlreadyConfigured
        return performSelfEnroll(context, displayName)
    }

    /**
     * Re-runs self-enroll unconditionally.
     *
     * A successful re-enroll overwrites the stored device id + token with a freshly issued one.
     */
    suspend fun forceEnroll(context: Context, displayName: String): EnrollResult =
        performSelfEnroll(context, displayName)

    private suspend fun performSelfEnroll(context: Context, displayName: String): EnrollResult =
        withContext(Dispatchers.IO) {
            val hardwareId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: return@withContext EnrollResult.Failed("No hardware id available on this device")

            val hubBase = BuildConfig.WALL_BACKEND_URL.trimEnd('/')

            val payload = JSONObject()
                .put("hardware_id", hardwareId)
                .put("display_name", displayName)
                .toString()

            val request = Request.Builder()
                .url("$hubBase/api/v1/devices/self-enroll")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()

            try {
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string()
                    if (resp.isSuccessful && text != null) {
                        val json = JSONObject(text)
                        val deviceId = json.getString("device_id")
                        val token = json.getString("token")
                        save(context, hubBase, deviceId, token)
                        EnrollResult.Enrolled(deviceId)
                    } else {
                        val error = text
                            ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
                            ?.takeIf { it.isNotBlank() }
                            ?: "Self-enroll failed (HTTP ${resp.code})"
                        EnrollResult.Failed(error)
                    }
                }
            } catch (e: Exception) {
                EnrollResult.Failed(e.message ?: "Self-enroll failed: ${e.javaClass.simpleName}")
            }
        }
}
