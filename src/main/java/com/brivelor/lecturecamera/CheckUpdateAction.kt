/*
 * Click handler that starts an update check; UpdateStatusCallback later reports the outcome and
 * re-enables the button.
 */
package com.brivelor.lecturecamera

import android.widget.TextView
import com.google.android.material.button.MaterialButton

internal class CheckUpdateAction(
    private val updateStatus: TextView,
    private val activity: MainActivity,
) : (MaterialButton) -> Unit {
    override fun invoke(button: MaterialButton) {
        // The button stays disabled until the callback runs, which blocks repeated checks.
        button.isEnabled = false
        updateStatus.text = "Checking…"

        activity.runUpdateCheck(UpdateStatusCallback(updateStatus, button))
    }
}
