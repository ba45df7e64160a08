/*
 * Suspending helper that forces a fresh enrollment with WallBackendStore under the activity's
 * display name and reports the outcome in a toast.
 */
package com.brivelor.lecturecamera

import android.widget.Toast

internal suspend fun reEnroll(activity: MainActivity) {
    val result = WallBackendStore.forceEnroll(activity, activity.displayNameFor())

    when (result) {
        is WallBackendStore.EnrollResult.Enrolled ->
            Toast.makeText(activity, "Re-enrolled as ${result.deviceId}", Toast.LENGTH_SHORT).show()
        is WallBackendStore.EnrollResult.Failed ->
            Toast.makeText(activity, "Failed: ${result.message}", Toast.LENGTH_LONG).show()
        // No toast is shown for this result.
        WallBackendStore.EnrollResult.AlreadyConfigured -> Unit
    }
}
