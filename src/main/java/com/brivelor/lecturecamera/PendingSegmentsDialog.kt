/*
 * Shows a dialog listing the segments that SegmentUploader reports as pending, and refreshes that
 * list every two seconds while the dialog is open. A main-thread Runnable re-reads the queue and
 * rewrites the captured locals snapshot and sendPos. It then rebuilds the header and refills the
 * adapter, whose getView reads sendPos each time a row is drawn. rowText formats each row with
 * coloured spans. Tapping a row calls play, which opens a second dialog with its own ExoPlayer;
 * the player is released when that dialog is dismissed.
 */
package com.brivelor.lecturecamera

import android.app.Activity
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brivelor.lecturecamera.SegmentUploader.PendingInfo
import com.brivelor.lecturecamera.SegmentUploader.PendingState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Plain, interactive look at what's on disk and waiting to be uploaded. Lists
 * every pending segment newest-first with its send order, size, state and times, and
 * live-refreshes while open; tapping a row plays that file.
 */
object PendingSegmentsDialog {

    fun show(activity: Activity) {
        val density = activity.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        val muted = ContextCompat.getColor(activity, R.color.muted)
        val onSurface = ContextCompat.getColor(activity, R.color.on_surface)

        // pendingSegments returns entries in send order, and asReversed flips them so the newest
        // is first. sendPos stays empty until the first tick, so rows have no "send #" until then.
        var snapshot = SegmentUploader.pendingSegments(activity).asReversed() // newest first
        // The order the queue will actually drain: oldest waiting segment = "send #1".
        var sendPos = emptyMap<String, Int>()

        val summary = TextView(activity).apply {
            textSize = 13f; setTextColor(muted)
            setPadding(dp(24), dp(4), dp(24), dp(8))
        }

        // The layout resource is 0 because getView is overridden and builds plain TextViews
        // itself; a recycled convertView is reused only when it is already a TextView.
        val adapter = object : ArrayAdapter<PendingInfo>(activity, 0, snapshot.toMutableList()) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val tv = (convertView as? TextView) ?: TextView(activity).apply {
                    setPadding(dp(24), dp(10), dp(24), dp(10))
                    textSize = 14f
                    setTextColor(onSurface)
                }
                val p = getItem(position)!!
                // sendPos is read when the row is bound, so rows drawn after a tick show the new
                // numbers. Entries that are not queued get null here, and their "send #" is left
                // off.
                tv.text = rowText(activity, sendPos[p.file.path], p)
                return tv
            }
        }
        val list = ListView(activity).apply {
            this.adapter = adapter
            divider = null
            // The item comes from the adapter at click time, so it matches whatever the last
            // refresh put at that position.
            setOnItemClickListener { _, _, pos, _ -> play(activity, adapter.getItem(pos)!!) }
        }

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(summary)
            addView(list, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (activity.resources.displayMetrics.heightPixels * 0.55f).toInt()))
        }

        // Live refresh while the dialog is open: re-reads the queue, recomputes the send
        // order and the header every two seconds.
        val handler = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                val inSendOrder = SegmentUploader.pendingSegments(activity)
                // Only WAITING and SENDING entries are numbered. For example, with the queue [A
                // SENDING, B WAITING, C RECORDING], A is send #1, B is send #2 and C gets no
                // number.
                val waiting = inSendOrder.filter { it.state == PendingState.WAITING || it.state == PendingState.SENDING }
                sendPos = waiting.mapIndexed { i, p -> p.file.path to i + 1 }.toMap()
                snapshot = inSendOrder.asReversed()
                // This uses the same filter as waiting, so it equals waiting.size.
                val waitingCount = snapshot.count {
                    it.state == PendingState.WAITING || it.state == PendingState.SENDING
                }
                val total = snapshot.sumOf { it.sizeBytes }
                summary.text = if (snapshot.isEmpty()) {
                    "Nothing waiting — every recorded segment has reached the server."
                } else {
                    "$waitingCount segment(s) waiting to send, ${mb(total)} on the tablet. " +
                        "Newest at the top; they're sent oldest first (“send #1” goes next). " +
                        "Tap one to play it."
                }
                // The whole list is replaced on each tick rather than updated item by item.
                adapter.clear(); adapter.addAll(snapshot)
                // The tick re-posts itself, and the only thing in this code that stops the chain
                // is removeCallbacks in the dismiss listener.
                handler.postDelayed(this, 2_000)
            }
        }

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("Pending segments")
            .setView(content)
            .setPositiveButton("Close", null)
            .setNeutralButton("Send now") { _, _ -> SegmentUploader.wakeUp() }
            .create()
        // Without this, the tick would keep re-posting after the dialog closes, and it would keep
        // touching views and reading the queue.
        dialog.setOnDismissListener { handler.removeCallbacks(tick) }
        dialog.show()
        // The first run happens right after show, not after a delay, so the header and send
        // numbers appear immediately; this run also starts the two-second loop.
        tick.run()
    }

    private fun rowText(activity: Activity, sendPos: Int?, p: PendingInfo): CharSequence {
        // The row's first line is the start time and the segment number; seq is zero-based, so seq
        // 0 is shown as "segment 1".
        val whenText = SimpleDateFormat("EEE dd MMM  HH:mm:ss", Locale.getDefault())
            .format(Date(p.startedAtMs))
        val (state, color) = when (p.state) {
            PendingState.SENDING -> {
                // While the active segment uploads show the real percentage, not "waiting".
                val st = SegmentUploader.status
                // The progress comes from the global upload status and uses integer division. For
                // example, 3,000,000 of 12,000,000 bytes gives " 25%". When totalBytes is 0 the
                // percentage is omitted, which also avoids dividing by zero.
                val pct = if (st.totalBytes > 0) " ${st.sentBytes * 100 / st.totalBytes}%" else ""
                "SENDING NOW$pct" to R.color.warn
            }
            PendingState.WAITING -> "waiting" to R.color.muted
            PendingState.RECORDING -> "recording now" to R.color.ok
            PendingState.UNFINISHED -> "unfinished — app stopped mid-segment, not sent" to R.color.danger
        }
        // The duration is truncated to whole seconds, so 59,900 ms shows as "59 s". A duration of
        // zero or less is left out.
        val dur = if (p.durationMs > 0) "${p.durationMs / 1000} s · " else ""
        val line1 = SpannableStringBuilder(whenText)
            .append("   segment ${p.seq + 1}")
            .apply { if (sendPos != null) append("   ·   send #$sendPos") }
            .append("\n")
        val start = line1.length
        // Only the first 8 characters of the session id are shown, or the whole id if it is
        // shorter.
        line1.append("     $dur${mb(p.sizeBytes)} · lecture ${p.sessionId.take(8)} · ")
        val stateStart = line1.length
        line1.append(state)
        // The first line gets no span and keeps the view's onSurface colour. The details from
        // start to stateStart are muted, and the state text at the end is bold in its state
        // colour.
        line1.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, R.color.muted)), start, stateStart, 0)
        line1.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, color)), stateStart, line1.length, 0)
        line1.setSpan(StyleSpan(Typeface.BOLD), stateStart, line1.length, 0)
        return line1
    }

    private fun play(activity: Activity, p: PendingInfo) {
        // A file that no longer exists is reported to the user as already sent and removed from
        // the tablet.
        if (!p.file.exists()) {
            MaterialAlertDialogBuilder(activity).setTitle("Already sent")
                .setMessage("This segment reached the server and was removed from the tablet.")
                .setPositiveButton("OK", null).show()
            return
        }
        val density = activity.resources.displayMetrics.density
        val player = ExoPlayer.Builder(activity).build()
        val view = PlayerView(activity).apply { this.player = player }
        val error = TextView(activity).apply {
            setTextColor(ContextCompat.getColor(activity, R.color.danger))
            setPadding((24 * density).toInt(), (8 * density).toInt(), (24 * density).toInt(), 0)
            visibility = View.GONE
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (activity.resources.displayMetrics.heightPixels * 0.5f).toInt()))
            addView(error, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // An unfinished recording has no index, so it can't play here —
        // say so instead of sitting on a blank, black player.
        player.addListener(object : Player.Listener {
            // This listener only shows the error text. The extra hint is added for RECORDING files
            // as well as UNFINISHED ones, since neither has finished writing.
            override fun onPlayerError(e: PlaybackException) {
                error.visibility = View.VISIBLE
                error.text = "Can't play this file: ${e.errorCodeName}" +
                    if (p.state == PendingState.UNFINISHED || p.state == PendingState.RECORDING)
                        " — it was never finished, so it has no index to play from." else ""
            }
        })
        // The file is played straight from local storage, and any failure reaches onPlayerError
        // above.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(p.file)))
        player.prepare()
        player.playWhenReady = true
        // Each tap creates a new player, and it is released on dismiss so its decoder and other
        // resources are not held after the dialog closes.
        MaterialAlertDialogBuilder(activity)
            .setTitle("Segment ${p.seq + 1} · ${SimpleDateFormat("EEE HH:mm:ss", Locale.getDefault()).format(Date(p.startedAtMs))} · ${mb(p.sizeBytes)}")
            .setView(box)
            .setPositiveButton("Close", null)
            .setOnDismissListener { player.release() }
            .show()
    }

    /**
     * The value is divided by 1,048,576, so 5,242,880 bytes becomes "5.0 MB". Locale.US keeps the
     * decimal point as a dot whatever the device language.
     */
    private fun mb(bytes: Long) = "%.1f MB".format(Locale.US, bytes / 1_048_576.0)
}
