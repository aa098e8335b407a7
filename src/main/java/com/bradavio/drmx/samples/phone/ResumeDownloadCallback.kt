/*
 * Handles the result of acquiring an offline license. On success it enqueues the download and ends
 * preparation for the item with the enqueue outcome. On failure it records and shows the error and
 * ends preparation with false.
 */
package com.bradavio.drmx.samples.phone

import com.bradavio.drmx.player.DrmXDiagnosticLog
import com.bradavio.drmx.player.DrmXOfflineLicenseCallback
import com.bradavio.drmx.player.DrmXOfflineLicenseInfo

internal class ResumeDownloadCallback(
    private val activity: MainActivity,
    private val id: String
) : DrmXOfflineLicenseCallback {
    override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
        // A destroyed or finishing activity skips everything, so finishDownloadPreparation is
        // never called for that item.
        if (activity.isDestroyed || activity.isFinishing) return
        result
            .onSuccess { info ->
                activity.enqueueDownload(info) {
                    activity.finishDownloadPreparation(id, it)
                }
            }
            .onFailure { throwable ->
                activity.recordFailure("android.offline.acquire.failed", throwable, id)
                activity.showStatus(DrmXDiagnosticLog.userMessage(throwable))
                activity.finishDownloadPreparation(id, false)
            }
    }
}
