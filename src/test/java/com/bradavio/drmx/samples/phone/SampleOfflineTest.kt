package com.bradavio.drmx.samples.phone

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.scheduler.Requirements
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * S3 download, S5 renew and prepare, S4 offline playback with the backend stopped, S6 delete: one
 * activity walks through them in that order, as a user would.
 */
class SampleOfflineTest : SampleJobTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val id = DemoConfiguration.contentId

    /** A debuggable build started with drmx.testDownloadHeight, on a validated network. */
    override fun prepare(): Intent {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        return Intent(app, MainActivity::class.java).putExtra("drmx.testDownloadHeight", 300)
    }

    @Test
    fun downloadsRenewsPlaysOfflineAndDeletes() {
        // The download runtime lives for the process; renew its network watch for this test's network.
        OfflineTestRuntime.downloadManager.requirements = Requirements(0)
        OfflineTestRuntime.downloadManager.requirements = Requirements(Requirements.NETWORK)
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
        assertTrue(views().none { (it as? android.widget.TextView)?.text == "Delete download" && it.visibility == View.VISIBLE && it.isShown })
        service.destroy()
    }
}
