package com.bradavio.drmx.samples.phone

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.Download
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * S3 download, S5 renew and prepare, S4 offline playback with the backend stopped, S6 delete: one
 * activity walks through them in that order, as a user would.
 */
class SampleOfflineTest : SampleJobTest() {
    private val id = DemoConfiguration.contentId

    /** Started with drmx.testDownloadHeight, which only a debuggable build takes. */
    override fun prepare(): Intent = Intent(app, MainActivity::class.java).putExtra("drmx.testDownloadHeight", 300)

    @Test
    fun downloadsRenewsPlaysOfflineAndDeletes() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val offline = requireNotNull(activity.player.offline)

        // S3: Download signs in, acquires the offline licence, takes 240p (the highest not above
        // 300) without a dialog and enqueues the tracks in PlaylistDownloadService.
        click(labelled("Download"))
        await("download service start") { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(PlaylistDownloadService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(PlaylistDownloadService::class.java, start).create().startCommand(0, 1)
        await("download") { offline.isDownloaded(id) }
        assertEquals("Download complete. Turn on Downloaded videos to watch offline.", activity.status.text)
        labelled("Downloaded")
        assertNull(ShadowAlertDialog.getLatestDialog())
        assertEquals(View.GONE, activity.downloadProgress.visibility)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val license = requireNotNull(activity.offlineManager.getStoredLicense(id))
        val download = requireNotNull(OfflineTestRuntime.downloadManager.downloadIndex.getDownload(license.offlineLicenseId))
        assertEquals(Download.STATE_COMPLETED, download.state)
        // Video 240p, the first audio (en) and the subtitles.
        assertEquals(3, download.request.streamKeys.size)
        assertEquals(240, JSONObject(String(download.request.data)).getInt("height"))
        val saved = JSONObject(activity.playlistPreferences.getString("download.${activity.playlistScope}.$id", "{}")!!)
        assertEquals(240, saved.getInt("height"))
        assertEquals("en", saved.getString("audioLanguage"))
        assertEquals(listOf("offline"), backend.licenseRequests.map { it.getString("type") })

        // S5: Renew renews this licence; Prepare renews every downloaded one.
        click(labelled("Renew offline license"))
        await("renewal") { backend.licenseRequests.size == 2 && !activity.player.offlineOperation }
        assertEquals("Downloaded license ready. Tap Play to watch offline.", activity.status.text)
        click(labelled("Prepare offline licenses"))
        await("prepare all") { backend.licenseRequests.size == 3 && !activity.player.offlineOperation }
        assertEquals(listOf("offline", "offline", "offline"), backend.licenseRequests.map { it.getString("type") })
        assertEquals(license.offlineLicenseId, activity.offlineManager.getStoredLicense(id)?.offlineLicenseId)

        // S4: with the backend stopped and no network, the Downloaded videos switch lists the
        // download only and plays it from the cache with the stored licence.
        backend.close()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)!!).setActiveNetworkInfo(null)
        click(labelled("Downloaded videos"))
        assertTrue(activity.player.offlineMode)
        assertEquals(listOf(id), activity.player.playlist.items.map { it.contentId })
        labelled("1 video")
        click(control("Play"))
        val media = activity.player.core.media3Player
        await("offline play") { media.isPlaying }
        assertEquals(240, media.videoFormat?.height)
        assertNotNull(media.currentMediaItem?.localConfiguration?.drmConfiguration?.keySetId)

        // S6: Delete download removes the media and the licence; the player goes back online.
        click(labelled("Delete download"))
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("delete") { !offline.isDownloaded(id) && !activity.player.offlineMode }
        await("media removal") { OfflineTestRuntime.downloadManager.downloadIndex.getDownload(license.offlineLicenseId) == null }
        assertNull(activity.offlineManager.getStoredLicense(id))
        assertEquals(7, activity.player.playlist.items.size)
        assertTrue(shown("Delete download").isEmpty())
        // The download runtime outlives this test: let it settle so no later test sees this download.
        await("idle downloads") { OfflineTestRuntime.downloadManager.run { isIdle && currentDownloads.isEmpty() } }
        service.destroy()
    }

    @Test
    fun aReleaseBuildAsksForQualityAndAudioAndOffersTheSavedChoiceAgain() {
        click(labelled("Download"))
        val first = dialog(null)
        val (quality, audio) = spinners(first)
        assertEquals(listOf("360p", "240p"), options(quality))
        assertEquals(2, audio.count)
        quality.setSelection(1)
        audio.setSelection(1)
        idle()
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(app).nextStartedService.getParcelableExtra<DownloadRequest>("download_request")!!
        // 240p (group 0, track 0), the second audio (group 2) and the subtitles (group 3).
        assertEquals(listOf(0 to 0, 2 to 0, 3 to 0), request.streamKeys.map { it.groupIndex to it.streamIndex })

        // Downloading the item again offers the saved choice; Cancel ends it without enqueueing.
        click(labelled("Download"))
        val second = dialog(first)
        spinners(second).let { (q, a) -> assertEquals(1 to 1, q.selectedItemPosition to a.selectedItemPosition) }
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(activity.pendingDownloadHelper)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals("Download cancelled.", activity.status.text)

        // An audio item's licence allows audio: the dialog offers audio only and enqueues its one track.
        click(described("Play 我要耶稣"))
        click(labelled("Download"))
        val third = dialog(second)
        assertTrue(views(third.window!!.decorView).any { it is TextView && it.text == "Audio only" })
        third.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val audioOnly = shadowOf(app).nextStartedService.getParcelableExtra<DownloadRequest>("download_request")!!
        assertEquals(listOf(0 to 0), audioOnly.streamKeys.map { it.groupIndex to it.streamIndex })
    }

    /**
     * S3, S4 and S6 for the two audio items, which share their files but not their URLs: each
     * downloads audio only, and deleting one leaves the other playable offline.
     */
    @Test
    fun audioItemsDownloadAudioOnlyAndOneStillPlaysOfflineAfterTheOtherIsDeleted() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val offline = requireNotNull(activity.player.offline)
        val audio = DemoConfiguration.playlist.filter { it.contentId.startsWith("audio-") }
        var service: ServiceController<PlaylistDownloadService>? = null
        audio.forEachIndexed { index, item ->
            click(described("Play ${item.title}"))
            click(labelled("Download"))
            await("download service start") { shadowOf(app).peekNextStartedService() != null }
            val start = shadowOf(app).nextStartedService
            service = (service?.withIntent(start) ?: Robolectric.buildService(PlaylistDownloadService::class.java, start).create())
                .startCommand(0, index + 1)
            await("download of ${item.title}") { offline.isDownloaded(item.contentId) }
        }
        click(labelled("Downloaded videos"))
        assertEquals(audio.map { it.contentId }, activity.player.playlist.items.map { it.contentId })
        val media = activity.player.core.media3Player
        fun playOffline(title: String) {
            click(described("Play $title"))
            await("offline play of $title") { media.isPlaying }
        }
        fun delete(id: String) {
            click(labelled("Delete download"))
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            await("delete") { !offline.isDownloaded(id) }
            await("idle downloads") { OfflineTestRuntime.downloadManager.run { isIdle && currentDownloads.isEmpty() } }
        }
        playOffline(audio[0].title)
        assertNull(media.videoFormat)
        delete(audio[0].contentId)
        playOffline(audio[1].title)
        delete(audio[1].contentId)
        assertFalse(activity.player.offlineMode)
        service!!.destroy()
    }

    @Test
    fun offlineReadsComeOnlyFromTheCacheThatStreamingLeavesAlone() {
        val spec = DataSpec(Uri.parse("${backend.root}/media/audio/init-stream0.m4s"))
        fun read(factory: CacheDataSource.Factory) = factory.createDataSource().let { source ->
            try { source.open(spec); DataSourceUtil.readToEnd(source) } finally { source.close() }
        }
        // Nothing cached yet: the offline source fails without asking the network.
        assertTrue(runCatching { read(OfflineTestRuntime.offlineDataSourceFactory()) }.isFailure)
        assertTrue(backend.requests.none { "/media/" in it })
        // Streaming reads from the network and writes nothing into the download cache.
        assertTrue(read(OfflineTestRuntime.cacheDataSourceFactory()).isNotEmpty())
        backend.close()
        assertTrue(runCatching { read(OfflineTestRuntime.offlineDataSourceFactory()) }.isFailure)
    }

    /** The download dialog shown after [previous]. */
    private fun dialog(previous: AlertDialog?): AlertDialog {
        await("download dialog") { ShadowAlertDialog.getLatestDialog().let { it != null && it !== previous } }
        return ShadowAlertDialog.getLatestDialog() as AlertDialog
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun spinners(dialog: AlertDialog) = views(dialog.window!!.decorView).filterIsInstance<Spinner>().let { it[0] to it[1] }

    private fun options(spinner: Spinner) = (0 until spinner.count).map { spinner.adapter.getItem(it).toString() }
}
