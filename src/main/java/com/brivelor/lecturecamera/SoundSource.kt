package com.brivelor.lecturecamera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * User-chosen audio source for the recording.
 *
 *  TABLET: the tablet's built-in microphone, captured directly in this app.
 *  CAMERA: the camera's own audio.
 *  OFF:    video only.
 *
 * Default is TABLET, also when the stored value is missing or unknown.
 */
enum class SoundSource(val key: String, val label: String) {
    /**
     * The keys are what gets stored in preferences, so renaming one makes saved choices fall back
     * to TABLET.
     */
    OFF("off", "Off"),
    TABLET("tablet", "Tablet microphone"),
    CAMERA("camera", "Camera microphone");

    companion object {
        private const val PREFS = "lecture_prefs"
        private const val KEY = "sound_source"

        fun get(context: Context): SoundSource {
            val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, TABLET.key)
            // A stored key that matches no entry, such as one from a removed option, also yields
            // TABLET.
            return values().firstOrNull { it.key == stored } ?: TABLET
        }

        fun set(context: Context, s: SoundSource) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, s.key).apply()
        }

        fun micPermitted(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
    }
}
