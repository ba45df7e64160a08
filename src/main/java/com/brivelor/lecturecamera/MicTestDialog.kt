/*
 * Builds a modal dialog with two record buttons, a status line and a list of saved clips, and
 * opens a second dialog with a player when a clip is tapped. A button click hands a recording
 * function to runRecording, which locks both buttons through a shared busy flag and runs the
 * recording in the activity's lifecycle scope. It reports progress and the outcome in the status
 * text, then unlocks the buttons and reloads the list from MicTest.clips. Each tapped clip gets
 * its own ExoPlayer, which is released when its dialog is dismissed.
 */
package com.brivelor.lecturecamera

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.launch

/**
 * The microphone listening test: records short clips from the camera mic or the tablet mic
 * and lists them so they can be played back locally.
 */
object MicTestDialog {
    /**
     * Clip length in seconds, passed to both recorders and shown in the button labels and the
     * intro text.
     */
    private const val SECONDS = 15

    fun show(activity: AppCompatActivity) {
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels, truncating; at density 2.0, dp(10) gives 20 px.
        fun dp(v: Int) = (v * density).toInt()
        val muted = ContextCompat.getColor(activity, R.color.muted)
        val onSurface = ContextCompat.getColor(activity, R.color.on_surface)
        // Blocks a second recording from starting while one runs; it is set and cleared only by
        // runRecording.
        var busy = false

        val status = TextView(activity).apply {
            textSize = 13f
            setTextColor(muted)
            setPadding(0, dp(10), 0, dp(6))
            text = "Record a ${SECONDS}-second clip, then tap it below to listen. " +
                "Speak from where the teacher stands. Nothing here is uploaded."
        }

        // Backing list of the adapter; reload replaces its contents through the adapter so the
        // ListView is notified.
        val items = MicTest.clips(activity).toMutableList()
        val adapter = object : ArrayAdapter<MicTest.Clip>(activity, 0, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses a recycled row only when it is a TextView, which every row built here is.
                val view = (convertView as? TextView) ?: TextView(activity).apply {
                    setPadding(0, dp(10), 0, dp(10))
                    textSize = 14f
                    setTextColor(onSurface)
                }
                view.text = "▶  ${getItem(position)!!.label}"
                return view
            }
        }

        val list = ListView(activity).apply {
            this.adapter = adapter
            // Each tap opens a new playback dialog with its own player.
            setOnItemClickListener { _, _, pos, _ -> play(activity, adapter.getItem(pos)!!) }
        }

        // Re-reads the clips from MicTest so a newly saved file shows up after each recording.
        fun reload() {
            adapter.clear(); adapter.addAll(MicTest.clips(activity))
        }

        // lateinit because runRecording refers to both buttons before they are built; both are
        // assigned before any click can call it.
        lateinit var camBtn: MaterialButton
        lateinit var tabBtn: MaterialButton

        // record receives a status callback and returns the saved file; the callback posts through
        // runOnUiThread so the recorder may call it from any thread.
        fun runRecording(record: suspend ((String) -> Unit) -> File) {
            if (busy) return
            busy = true
            camBtn.isEnabled = false
            tabBtn.isEnabled = false
            activity.lifecycleScope.launch {
                try {
                    val file = record { msg -> activity.runOnUiThread { status.text = msg } }
                    // File size in whole KB, truncated: a 250,000-byte clip shows as 244 KB.
                    status.text = "Saved (${file.length() / 1024} KB). Tap it below to listen."
                    status.setTextColor(ContextCompat.getColor(activity, R.color.ok))
                } catch (e: Exception) {
                    // Falls back to the exception's class name when it has no message.
                    status.text = e.message ?: e.javaClass.simpleName
                    status.setTextColor(ContextCompat.getColor(activity, R.color.danger))
                } finally {
                    // Runs after success or failure, so the buttons come back and the list shows
                    // whatever was saved.
                    busy = false
                    camBtn.isEnabled = true
                    tabBtn.isEnabled = true
                    reload()
                }
            }
        }

        camBtn = MaterialButton(activity).apply {
            text = "Record camera mic (${SECONDS} s)"
            setOnClickListener {
                // Resets the colour left green or red by the previous outcome.
                status.setTextColor(muted)
                runRecording { onStatus -> MicTest.recordCamera(activity, SECONDS, onStatus) }
            }
        }
        tabBtn = MaterialButton(activity).apply {
            text = "Record tablet mic (${SECONDS} s)"
            setOnClickListener {
                status.setTextColor(muted)
                // Only the tablet path checks RECORD_AUDIO before recording.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // The result is not awaited here, so the user taps the button again once the
                    // permission is granted.
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.RECORD_AUDIO), 41
                    )
                    status.text = "Allow the microphone, then tap the button again."
                    return@setOnClickListener
                }
                runRecording { onStatus -> MicTest.recordTablet(activity, SECONDS, onStatus) }
            }
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(4), dp(24), 0)
            addView(camBtn); addView(tabBtn); addView(status)
            addView(list, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (activity.resources.displayMetrics.heightPixels * 0.35f).toInt(),
            ))
        }
        // Close with a null listener just dismisses; setCancelable(false) keeps back-press and
        // outside taps from closing it.
        MaterialAlertDialogBuilder(activity)
            .setTitle("Microphone test")
            .setView(body)
            .setPositiveButton("Close", null)
            .setCancelable(false)
            .show()
    }

    private fun play(activity: AppCompatActivity, clip: MicTest.Clip) {
        val density = activity.resources.displayMetrics.density
        val player = ExoPlayer.Builder(activity).build()
        val view = PlayerView(activity).apply {
            this.player = player
            // A timeout of 0 keeps the controls on screen, and turning off hide-on-touch stops
            // taps from hiding them.
            controllerShowTimeoutMs = 0
            setControllerHideOnTouch(false)
        }
        val error = TextView(activity).apply {
            setTextColor(ContextCompat.getColor(activity, R.color.danger))
            setPadding((24 * density).toInt(), (8 * density).toInt(), (24 * density).toInt(), 0)
            visibility = View.GONE
        }
        // Show playback errors below the player.
        player.addListener(object : Player.Listener {
            override fun onPlayerError(e: PlaybackException) {
                error.visibility = View.VISIBLE
                error.text = "Can't play this clip: ${e.errorCodeName}"
            }
        })
        // Loads the clip from its local file; prepare starts loading and playWhenReady starts
        // playback once ready.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(clip.file)))
        player.prepare()
        player.playWhenReady = true
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(view, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (140 * density).toInt(),
            ))
            addView(error)
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(clip.label)
            .setView(box)
            .setPositiveButton("Close", null)
            .setOnDismissListener { player.release() }
            .show()
    }
}
