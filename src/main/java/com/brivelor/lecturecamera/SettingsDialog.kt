/*
 * The Settings dialog is built entirely in code from small local view helpers, pre-filled from
 * WallBackendStore, SoundSource and MainActivity's preferences. The tool buttons act at once
 * through MainActivity and other dialogs, while the fields are written only by Save, and only
 * after the camera IP passes normalizeCameraIp. Password and key fields are never pre-filled, and
 * an empty password field leaves the stored value as it is.
 */
package com.brivelor.lecturecamera

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Settings: the camera's address and login, the sound and camera sources, the router's
 * admin password, the tools (microphone test, pending segments, update, Tailscale speed
 * test, camera set-up, router probe, re-enroll) and the per-day recording statistics.
 */
internal object SettingsDialog {

    fun show(activity: MainActivity) {
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels with the screen density; 24 dp at density 2.0 gives 48 px.
        fun dp(v: Int) = (v * density).toInt()
        val muted = ContextCompat.getColor(activity, R.color.muted)

        fun label(text: String) = TextView(activity).apply {
            this.text = text
            textSize = 12f
            setTextColor(muted)
            setPadding(0, dp(14), 0, dp(2))
        }
        fun field(hint: String, value: String?, password: Boolean = false) = EditText(activity).apply {
            this.hint = hint
            isSingleLine = true
            // The password variation masks what is typed.
            if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(value)
        }
        // The checked choice's index is read back with checked().
        fun choices(labels: List<String>, checked: Int) = RadioGroup(activity).apply {
            labels.forEachIndexed { i, text ->
                addView(RadioButton(activity).apply {
                    // Generated ids let the RadioGroup track checkedRadioButtonId, which checked()
                    // turns back into a position.
                    id = View.generateViewId()
                    this.text = text
                    isChecked = i == checked
                })
            }
        }
        // The position among the group's children, which matches the order of the labels list.
        fun RadioGroup.checked() = indexOfChild(findViewById(checkedRadioButtonId))
        fun button(text: String, onClick: (MaterialButton) -> Unit) = MaterialButton(activity).apply {
            this.text = text
            setOnClickListener { onClick(this) }
        }

        val cameraIp = field("Camera IP address", WallBackendStore.getCameraIp(activity))
        val cameraUser = field("Camera user", WallBackendStore.getCameraUser(activity))
        // The password is never shown; the hint says whether leaving it empty keeps a stored
        // custom password.
        val cameraPassword = field(
            if (WallBackendStore.hasCustomCameraPassword(activity)) "Camera password (unchanged if empty)"
            else "Camera password", null, password = true)
        // The buttons follow SoundSource.values() order, so the checked index maps back to the
        // enum on Save.
        val sound = choices(SoundSource.values().map { it.label }, SoundSource.get(activity).ordinal)
        // Position 0 is the IP camera, matching the "== 0" test on Save and useCctv's true.
        val source = choices(listOf("IP camera (CCTV)", "Tablet camera"), if (activity.useCctv()) 0 else 1)
        // Never pre-filled; Save passes it on to TendaRouter only when something was typed.
        val routerPassword = field("Router admin password (unchanged if empty)", null, password = true)
        // Not stored by Save; only the speed-test button reads it.
        val authKey = field("Tailscale auth key (optional)", null)
        val stats = TextView(activity).apply {
            textSize = 13f
            setTextColor(muted)
            // A negative value means the free space is unknown.
            val free = SegmentUploader.freeBytes(activity)
            // One line per day, e.g. "3 recorded, 2 sent, 1 waiting" after the day; the dropped
            // and empty counts appear only when above zero.
            text = SegmentUploader.dayStats(activity).joinToString("\n") { d ->
                "${d.day}: ${d.recorded} recorded, ${d.sent} sent, ${d.waiting} waiting" +
                    (if (d.dropped > 0) ", ${d.dropped} dropped for space" else "") +
                    (if (d.empty > 0) ", ${d.empty} empty" else "")
            }.ifEmpty { "No recordings yet" } + "\nFree space: " +
                if (free < 0) "unknown" else "%.1f GB".format(Locale.US, free / 1_073_741_824.0)
        }

        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(4), dp(24), dp(8))
            addView(label("Classroom camera"))
            addView(cameraIp); addView(cameraUser); addView(cameraPassword)
            addView(button("Reset camera login") {
                // After a reset there is no custom password, so the field is cleared and the plain
                // hint comes back.
                WallBackendStore.resetCameraLogin(activity)
                cameraUser.setText(WallBackendStore.getCameraUser(activity))
                cameraPassword.setText("")
                cameraPassword.hint = "Camera password"
            })
            addView(label("Sound")); addView(sound)
            addView(label("Camera")); addView(source)
            addView(label("Router")); addView(routerPassword)
            addView(label("Tools"))
            addView(button("Microphone test") { MicTestDialog.show(activity) })
            addView(button("Pending segments") { PendingSegmentsDialog.show(activity) })
            // CheckUpdateAction receives MainActivity's version line view along with the activity.
            addView(button("Check for update",
                CheckUpdateAction(activity.findViewById(R.id.versionStatus), activity)))
            addView(authKey)
            addView(button("Tailscale speed test") {
                // The key is read at click time and passed only to this test.
                val key = authKey.text.toString().trim()
                activity.showJob("Tailscale speed test") { line ->
                    TailscaleTest.run(activity, key) { line(activity.stepLine(it)) }
                    null
                }
            })
            addView(button("Set up camera now") { activity.setUpCamera() })
            addView(button("Probe router") { activity.probeRouter() })
            // Launched in the activity's scope, so it isn't tied to this dialog staying open.
            addView(button("Re-enroll") { activity.lifecycleScope.launch { reEnroll(activity) } })
            addView(label("Recordings by day")); addView(stats)
        }

        // Save gets a null listener here; its real handler below replaces the builder's
        // dismiss-on-click.
        val dialog = MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_LectureCamera_Dialog)
            .setTitle("Settings")
            .setView(ScrollView(activity).apply { addView(body) })
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .show()
        // Set after show() so an invalid camera IP keeps the dialog open with its message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val ip = WallBackendStore.normalizeCameraIp(cameraIp.text.toString())
            // An invalid IP marks the field and returns before anything is saved, so no setting is
            // partly written.
            if (ip == null) {
                cameraIp.error = "Not a camera IP address: four numbers 0–255 separated by dots"
                return@setOnClickListener
            }
            WallBackendStore.saveCameraIp(activity, ip)
            WallBackendStore.saveCameraLogin(activity, cameraUser.text.toString(),
                cameraPassword.text.toString().ifEmpty { null })
            SoundSource.set(activity, SoundSource.values()[sound.checked()])
            activity.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.KEY_USE_CCTV, source.checked() == 0).apply()
            routerPassword.text.toString().takeIf { it.isNotEmpty() }
                ?.let { TendaRouter.setAdminPassword(activity, it) }
            // The dialog is dismissed only after every setting has been written.
            dialog.dismiss()
        }
    }
}
