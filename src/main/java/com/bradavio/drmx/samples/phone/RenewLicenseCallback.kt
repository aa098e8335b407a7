/*
 * Hands the result of an offline license renewal to MainActivity: it re-enables the online
 * buttons, shows a ready message or records a renewal failure under the item id, and then passes
 * the result on.
 */
package com.bradavio.drmx.samples.phone

import com.bradavio.drmx.player.DrmXOfflineLicenseCallback
import com.bradavio.drmx.player.DrmXOfflineLicenseInfo

internal class RenewLicenseCallback(
    private val activity: MainActivity,
    private val onComplete: (Result<DrmXOfflineLicenseInfo>) -> Unit,
    // Item id attached to the recorded renewal failure.
    private val id: String
) : DrmXOfflineLicenseCallback {
    override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
        // When the activity is gone, nothing runs, not even onComplete.
        if (activity.isDestroyed || activity.isFinishing) return
        activity.setOnlineButtonsEnabled(true)
        result
            .onSuccess { activity.showStatus("Downloaded license ready. Tap Play to watch offline.") }
            .onFailure { activity.recordFailure("android.offline.renewal.failed", it, id) }
        onComplete(result)
    }
}
