/*
 * Runs the shared DownloadManager as a foreground service and shows its progress in one
 * notification whose tap opens MainActivity.
 */
package com.bradavio.drmx.samples.phone

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler

/**
 * 6001 is the foreground notification id, and 0 means the "drmx-downloads" channel gets no
 * description.
 */
@UnstableApi
class PlaylistDownloadService : DownloadService(
    6001,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    "drmx-downloads",
    R.string.download_channel,
    0
) {
    override fun getDownloadManager(): DownloadManager {
        // Initializing here lets the service start before any activity has set up the runtime, and
        // repeat calls do nothing.
        OfflineTestRuntime.initialize(applicationContext)
        return OfflineTestRuntime.downloadManager
    }

    /**
     * With no scheduler, downloads that wait on unmet requirements are not restarted by the system
     * while the app is stopped.
     */
    override fun getScheduler(): Scheduler? = null

    /**
     * The channel id must match the one given to the constructor, and FLAG_IMMUTABLE is required
     * for pending intents on recent Android versions.
     */
    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification = DownloadNotificationHelper(this, "drmx-downloads")
        .buildProgressNotification(
            this,
            android.R.drawable.stat_sys_download,
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ),
            "Universal Player · Playlist downloads",
            downloads,
            notMetRequirements
        )

    /**
     * downloadManager can be read directly because getDownloadManager already initialized the
     * runtime when the service was created.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // On foreground service timeout, pause active downloads and stop the service.
        OfflineTestRuntime.downloadManager.pauseDownloads()
        stopSelf()
    }
}
