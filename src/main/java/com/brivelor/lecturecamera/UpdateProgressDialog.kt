/*
 * Drives a modal two-step self-update dialog. show() is called repeatedly with byte counts: its
 * first call builds the views through ensureShown, and every call refreshes the percent, the bar
 * and a speed and time-left line. installing() switches to an indeterminate install step, failed()
 * turns the dialog into an error with Retry and Close buttons, and dismiss() or dismissSoon() tear
 * it down. The views exist only after the first show(), so installing() and failed() do nothing
 * while dialog is null. startMs and startBytes hold the baseline for the speed estimate, and
 * dismiss() resets it.
 */
package com.brivelor.lecturecamera

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * The self-update progress dialog: shows what is happening, how far along
 * it is, and what a failure means for the running version.
 *
 * One instance per dialog. All methods must be called on the main thread.
 */
class UpdateProgressDialog(private val activity: Activity) {

    /**
     * Assigned only in ensureShown, so they must not be read before the first show() call.
     */
    private lateinit var step: TextView
    private lateinit var percent: TextView
    private lateinit var bar: LinearProgressIndicator
    private lateinit var detail: TextView
    private var dialog: AlertDialog? = null

    /**
     * A startMs of 0 means no tick has arrived yet, and the next show() records a new time and
     * byte baseline.
     */
    private var startMs = 0L
    private var startBytes = 0L

    /** Creates the dialog if needed and updates it with one progress tick. */
    fun show(versionName: String, downloaded: Long, total: Long) {
        // Ticks that arrive after the activity is finishing or destroyed are dropped, so no dialog
        // is built on a window that is going away.
        if (activity.isFinishing || activity.isDestroyed) return
        ensureShown(versionName)
        if (startMs == 0L) {
            startMs = System.currentTimeMillis()
            startBytes = downloaded
        }
        step.text = "Step 1 of 2 · Downloading"
        val elapsedS = (System.currentTimeMillis() - startMs) / 1000.0
        // The speed stays 0 for the first second so early ticks give no speed or time left. For
        // example, 3 MB downloaded 2 s after a 1 MB baseline gives 1 MB/s.
        val bytesPerSec = if (elapsedS > 1.0) (downloaded - startBytes) / elapsedS else 0.0
        if (total > 0) {
            // The bar starts indeterminate. The first tick with a known total switches it once to
            // a 0..1000 scale, which gives tenths-of-a-percent steps.
            if (bar.isIndeterminate) {
                bar.isIndeterminate = false
                bar.max = 1000
            }
            // The Long product is formed before dividing. For example, 25 MB of 100 MB gives 250
            // of 1000 on the bar and 25% as text.
            bar.setProgressCompat((downloaded * 1000 / total).toInt(), true)
            percent.text = "${downloaded * 100 / total}%"
            val mb = 1024.0 * 1024.0
            val line = StringBuilder(
                "%.1f of %.1f MB".format(downloaded / mb, total / mb)
            )
            if (bytesPerSec > 0) {
                line.append("  ·  %.1f MB/s".format(bytesPerSec / mb))
                // Time left is the remaining bytes divided by the speed. For example, 75 MB left
                // at 1 MB/s gives 75 s, shown as "about 1 min 15 s left".
                val etaS = ((total - downloaded) / bytesPerSec).toLong()
                line.append("  ·  ")
                if (etaS >= 60) line.append("about ${etaS / 60} min ${etaS % 60}")
                else line.append("about $etaS")
                line.append(" s left")
            }
            detail.text = line.toString()
        } else {
            // Unknown total size: show absolute progress only.
            percent.text = "%.1f MB".format(downloaded / (1024.0 * 1024.0))
            detail.text = if (bytesPerSec > 0)
                "%.1f MB/s".format(bytesPerSec / (1024.0 * 1024.0)) else "Downloading…"
        }
    }

    /** Switches to the install step; the app restarts by itself when the
     *  install finishes, so the dialog says the same. */
    fun installing(message: String) {
        // A call before any show() returns here because the views don't exist yet.
        if (dialog == null) return
        step.text = "Step 2 of 2 · Installing"
        bar.isIndeterminate = true
        percent.text = "Installing…"
        detail.text =
            "Download verified. The app restarts by itself when the install finishes — do not close it."
    }

    /** Terminal failure: reassure, name the next step, and offer two
     *  exits: try again, or close and carry on. */
    fun failed(message: String, onRetry: () -> Unit) {
        if (dialog == null || activity.isFinishing || activity.isDestroyed) return
        step.text = "Update failed"
        // The red colour stays on this view; only a dialog built after dismiss() starts with fresh
        // views.
        step.setTextColor(ContextCompat.getColor(activity, R.color.danger))
        bar.visibility = View.GONE
        percent.visibility = View.GONE
        detail.text = "$message\n\nNothing was changed — this version keeps working. It will try again next time the app opens."
        // Giving the button its own listener replaces the dialog's built-in click handling, so
        // closing always goes through dismiss() and its state reset.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            visibility = View.VISIBLE
            text = "Retry"
            setOnClickListener { dismiss(); onRetry() }
        }
        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
            visibility = View.VISIBLE
            setOnClickListener { dismiss() }
        }
    }

    /** Dismisses now, ignoring errors from a window that is already gone. */
    fun dismiss() {
        // Exceptions from a window that is already gone are swallowed, and the state below is
        // reset either way.
        runCatching { dialog?.dismiss() }
        dialog = null
        startMs = 0L
    }

    /** Dismisses after a short delay. */
    fun dismissSoon() {
        if (dialog == null) return
        // A delayed call that runs after the dialog was already dismissed only nulls what is
        // already null.
        Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, 1500)
    }

    val isShowing: Boolean get() = dialog != null

    private fun ensureShown(versionName: String) {
        // The views are built once. Later calls reuse them, so the version text keeps the
        // versionName from the first call.
        if (dialog != null) return
        val density = activity.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        val pad = dp(24)
        val surface = ContextCompat.getColor(activity, R.color.on_surface)
        val muted = ContextCompat.getColor(activity, R.color.muted)

        val version = TextView(activity).apply {
            textSize = 14f
            setTextColor(muted)
            text = "Version ${BuildConfig.VERSION_NAME}  →  $versionName"
        }
        step = TextView(activity).apply {
            textSize = 12f
            setTextColor(muted)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(16), 0, 0)
            text = "Step 1 of 2 · Downloading"
        }
        percent = TextView(activity).apply {
            textSize = 34f
            setTextColor(surface)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.START
            setPadding(0, dp(4), 0, dp(8))
            text = "0%"
        }
        bar = LinearProgressIndicator(activity).apply {
            isIndeterminate = true
            trackThickness = dp(8)
            trackCornerRadius = dp(4)
        }
        detail = TextView(activity).apply {
            textSize = 13f
            setTextColor(muted)
            setPadding(0, dp(10), 0, 0)
            text = "Connecting to the server…"
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(8), pad, dp(4))
            addView(version)
            addView(step)
            addView(percent)
            addView(bar)
            addView(detail)
        }
        // Both buttons stay hidden until failed() shows them.
        dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("Updating KII Lecture Camera")
            .setView(box)
            .setCancelable(false)
            .setPositiveButton("Retry", null)
            .setNegativeButton("Close", null)
            .show()
        // The buttons can only be fetched after show() has created them. Both stay hidden until
        // failed().
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.GONE
        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility = View.GONE
    }
}
