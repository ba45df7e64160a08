/*
 * Both tests launch MainActivity with Robolectric and open Settings through its settings button.
 * They reach dialog widgets by walking the decor view rather than by ids. Results are then read
 * from the saved settings or from the service intent Robolectric captured.
 */
package com.brivelor.lecturecamera

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What MainActivity itself decides: Settings refuses a bad camera IP, and the start
 *  button starts the recording service with the camera source chosen in Settings. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun openSettings(activity: MainActivity): AlertDialog {
        activity.findViewById<View>(R.id.settingsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Pre-order list of v and all its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Returns the first EditText whose hint matches, and throws if the dialog has none.
     */
    private fun AlertDialog.field(hint: String) =
        views(window!!.decorView).filterIsInstance<EditText>().first { it.hint == hint }

    @Test
    fun invalidCameraIpIsRefusedAndValidOneSaved() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = openSettings(activity)
        val ip = dialog.field("Camera IP address")

        // A host name is refused: OK leaves the dialog open, marks the field with an error and
        // saves nothing.
        ip.setText("camera")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertNotNull(ip.error)
        assertNull(WallBackendStore.getCameraIp(activity))

        // Blanks around a valid address are trimmed before saving, and the dialog then closes.
        ip.setText(" 127.0.0.2 ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("127.0.0.2", WallBackendStore.getCameraIp(activity))
    }

    @Test
    fun startButtonStartsRecordingWithTheChosenCameraSource() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = openSettings(activity)
        views(dialog.window!!.decorView).filterIsInstance<RadioButton>()
            .first { it.text == "Tablet camera" }.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.findViewById<EditText>(R.id.schoolNameInput).setText("Hill School")

        activity.findViewById<View>(R.id.startButton).performClick()

        val app = shadowOf(activity.application)
        // Pulls captured start intents until one targets RecordingService, skipping any aimed at
        // other components. If there is none at all, first() throws.
        val intent = generateSequence { app.nextStartedService }
            .first { it.component?.className == RecordingService::class.java.name }
        assertEquals("com.brivelor.lecturecamera.action.START", intent.action)
        assertEquals("Hill School", intent.getStringExtra("school_name"))
        // The extra defaults to true here, so false proves the Tablet camera choice reached the
        // intent.
        assertFalse(intent.getBooleanExtra("use_cctv", true))
        // The display name is the school name plus " (Android, <device model>)".
        assertEquals("Hill School (Android, ${android.os.Build.MODEL})", activity.displayNameFor())
    }
}
