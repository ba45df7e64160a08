/*
 * Completion callback for an update check that shows the app version beside the returned message
 * and re-enables the button CheckUpdateAction disabled.
 */
package com.brivelor.lecturecamera

import android.widget.TextView
import com.google.android.material.button.MaterialButton

internal class UpdateStatusCallback(
    private val updateStatus: TextView,
    private val wideButton: MaterialButton,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        updateStatus.text = "Version ${BuildConfig.VERSION_NAME} · $msg"
        wideButton.isEnabled = true
    }
}
