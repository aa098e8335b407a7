/*
 * Runs DrmXUniversalPlayer against StubBackend and a StubMediaDrm-shadowed device. The player is
 * built over the "t3" namespace, with an authentication provider that always returns the signed-in
 * viewer headers. Its offline delegate treats a content id as downloaded when the shared
 * DrmXOfflineManager holds a stored licence for it. The tests cover playlist editing and
 * transport, remote playlist and experience refresh, and offline mode. Offline mode includes
 * filtering the queue, renewal before play, background renewal tied to onStart/onStop, returning
 * online when the last download is gone, and the go-online dialog after a failed local open.
 */
package com.bradavio.drmx.player

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import com.bradavio.drmx.stubs.StubBackend
import com.bradavio.drmx.stubs.StubDevice
import com.bradavio.drmx.stubs.StubMediaDrm
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** L7: DrmXUniversalPlayer's playlist, transport, remote configuration and offline mode, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubMediaDrm::class])
class DrmXUniversalPlayerTest {
    private lateinit var backend: StubBackend
    private lateinit var viewer: Map<String, String>
    private lateinit var player: DrmXUniversalPlayer
    private val context = RuntimeEnvironment.getApplication()
    private val manager = DrmXOfflineManager(context)
    private val endpoint get() = "${backend.root}/api/drmx/playback-session"
    private val offlineCaps get() = WidevineCapabilities.offlinePlaybackCapabilities("android", displayMetrics)
    private val items = listOf("waymaker4k-smart-vbr-6s-20260828", "stub-short-license", "stub-experience")
        .map { DrmXPlaylistItem(it, "Title $it") }
    /**
     * Completes synchronously with the viewer headers; the AutoCloseable it returns does nothing
     * when closed.
     */
    private val auth = object : DrmXAuthenticationProvider {
        override fun authorize(item: DrmXPlaylistItem, completion: (Result<Map<String, String>>) -> Unit): AutoCloseable {
            completion(Result.success(viewer))
            return AutoCloseable {}
        }
    }

    /** The app's side of offline playback, as the sample joins it: downloads are the manager's stored licences. */
    private val downloads = object : DrmXOfflineRenewalDelegate {
        val renewed = mutableListOf<String>()
        override val canRenew = true
        override fun state(contentId: String) = if (isDownloaded(contentId)) "Downloaded" else "Download"
        override fun isDownloaded(contentId: String) = manager.getStoredLicense(contentId) != null
        override fun download(item: DrmXPlaylistItem) = Unit
        override fun remove(item: DrmXPlaylistItem, completion: (Result<Unit>) -> Unit) = Unit
        override fun open(item: DrmXPlaylistItem, completion: (Result<DrmXOfflinePlayback>) -> Unit): AutoCloseable {
            completion(runCatching { manager.createPlayback(item.contentId) })
            return AutoCloseable {}
        }
        override fun renew(item: DrmXPlaylistItem, configuration: DrmXOfflineConfiguration, force: Boolean,
                           completion: (Result<Unit>) -> Unit): AutoCloseable? {
            renewed += item.contentId
            manager.prepareLicense(endpoint, item.contentId, offlineCaps, viewer, configuration, force, callback(completion))
            return null
        }
    }

    /**
     * Maps a licence result to Result<Unit>, keeping any failure.
     */
    private fun callback(completion: (Result<Unit>) -> Unit) = object : DrmXOfflineLicenseCallback {
        override fun complete(result: Result<DrmXOfflineLicenseInfo>) = completion(result.map {})
    }

    @Before fun setUp() {
        StubDevice.install()
        backend = StubBackend.start()
        viewer = mapOf("Cookie" to backend.signIn())
        // "t3" is also the namespace under which DrmXPlaybackHistory saves order, and the 60 s
        // retry interval sets the timing of the background renewal test.
        player = DrmXUniversalPlayer(DrmXUniversalPlayerView(context), endpoint, "t3",
            DrmXPlayerConfiguration(offline = DrmXOfflineConfiguration(retryIntervalSeconds = 60)), auth, offline = downloads)
    }
    @After fun tearDown() { player.close(); manager.close(); backend.close() }

    private fun ids() = player.playlist.items.map { it.contentId }
    private fun awaitReady() = idleMainUntil { player.core.media3Player.playbackState == Player.STATE_READY }

    @Test fun playlistTransportAndRemoteConfiguration() {
        val changes = mutableListOf<Int>()
        player.onPlaylistChanged = { changes += it.size }
        player.loadPlaylist(items.take(2))
        player.add(items[2])
        player.insert(0, DrmXPlaylistItem("extra", "Extra"))
        assertTrue(player.remove("extra"))
        assertFalse(player.remove("extra"))
        // One notification for each change that happened: load gives 2, add gives 3, insert gives
        // 4, remove gives 3; the second remove of "extra" found nothing and did not notify.
        assertEquals(listOf(2, 3, 4, 3), changes)
        player.next()
        player.previous()
        player.select(2)
        assertEquals(items[2], player.selectedItem)
        // A move reorders the player's own catalogue too, and is saved under the player's namespace.
        assertTrue(player.move(items[2].contentId, 0))
        assertEquals(listOf(items[2], items[0], items[1]), player.items)
        // A fresh DrmXPlaybackHistory on "t3" orders the original list as the player now does, so
        // the move was persisted.
        assertEquals(player.items, DrmXPlaybackHistory(context, "t3").ordered(items))
        player.setShuffle(true)
        player.setRepeat("one")
        assertEquals(true to "one", player.playlist.shuffle to player.playlist.repeat)
        player.updateUi(DrmXPlayerUiConfiguration(playlistVisible = false))
        assertEquals(View.GONE, player.view.playlistPanel.visibility)

        player.play()
        awaitReady()
        player.pause()
        assertFalse(player.core.media3Player.playWhenReady)
        player.stop()
        // stop releases the streaming session on the backend; the wait is for exactly one released
        // session.
        idleMainUntil { backend.releasedSessions.size == 1 }

        // The remote playlist replaces the catalogue and keeps the selection; the remote experience reaches the view.
        awaitResult<Unit> { player.refreshRemotePlaylist("${backend.root}/api/drmx/playlist", "android", viewer, it) }.getOrThrow()
        // The remote playlist has 12 items and still contains "stub-experience", which stays
        // selected.
        assertEquals(12 to "stub-experience", player.items.size to player.selectedItem?.contentId)
        fun refreshConfiguration() = awaitResult<Unit> {
            player.refreshRemoteConfiguration("${backend.root}/api/drmx/player-configuration",
                WidevineCapabilities.playbackCapabilities("android", displayMetrics), viewer, it)
        }
        // An experience that does not resolve (here an app theme override it rejects) fails the completion.
        player.appUiOverrides = JSONObject().put("theme", "sepia")
        assertTrue(refreshConfiguration().isFailure)
        player.appUiOverrides = JSONObject()
        refreshConfiguration().getOrThrow()
        val ui = player.view.playerView.uiConfiguration
        // The resolved experience gives a light theme, a hidden fullscreen control, "Up next" as
        // the next label, repeat "all" and autoplay of the next item off.
        assertEquals(listOf(DrmXPlayerTheme.light.background, setOf("fullscreen"), "Up next", "all", false),
            listOf(ui.theme.background, ui.hiddenControls, ui.label("next"), player.playlist.repeat, player.view.playerView.autoPlayNext))
        player.clear()
        assertEquals(emptyList<String>(), ids())
    }

    @Test fun offlineModeRenewalAndBackgroundMaintenance() {
        // Only the first two items get licences, so the third is not downloaded.
        for (item in items.take(2)) awaitResult<Unit> { manager.acquireLicense(endpoint, item.contentId, offlineCaps, viewer, callback(it)) }.getOrThrow()
        player.loadPlaylist(items)
        player.setOfflineMode(true)
        // Offline mode narrows the queue to the downloaded items, in order.
        assertEquals(items.take(2).map { it.contentId }, ids())
        // Offline play renews a due licence first (once per retry interval), then opens the local copy.
        player.play()
        awaitReady()
        assertEquals("offline", player.core.playbackInfo?.playbackMode)
        // Before opening the local copy, play asked the delegate to renew only the item being
        // played.
        assertEquals(listOf(items[0].contentId), downloads.renewed)

        assertTrue(awaitResult<Unit> { player.renewDownload(completion = it) }.isSuccess)
        var prepared: Map<String, Result<Unit>>? = null
        // prepareForOffline answers once, with one Result per downloaded content id.
        player.prepareForOffline { prepared = it }
        idleMainUntil { prepared != null }
        assertEquals(items.take(2).map { it.contentId to true }, prepared!!.map { it.key to it.value.isSuccess })

        // Started and idle, the player renews downloads in the background once their retry interval has passed.
        downloads.renewed.clear()
        player.onStart()
        // 61 s of looper time passes the 60 s retry interval, which triggers a background renewal
        // while the player is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        idleMainUntil { !player.renewing }
        assertEquals(listOf(items[0].contentId), downloads.renewed)
        player.onStop()
        // After onStop, another 120 s brings no further renewal, so background maintenance stops
        // with onStop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertEquals(1, downloads.renewed.size)

        // Deleted downloads leave the offline queue; with none left the player goes back online.
        for (id in listOf(items[1].contentId, items[0].contentId)) {
            awaitResult<Unit> { manager.removeLocalLicense(id, callback(it)) }
            player.refreshDownloads()
        }
        assertFalse(player.offlineMode)
        assertEquals(items.map { it.contentId }, ids())
    }

    @Test fun aFailedOfflineOpenOffersToGoOnlineButNotOnceClosed() {
        awaitResult<Unit> { manager.acquireLicense(endpoint, items[0].contentId, offlineCaps, viewer, callback(it)) }.getOrThrow()
        // The view is placed in an activity so that the player can show an AlertDialog.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(player.view)
        player.loadPlaylist(items)
        player.setOfflineMode(true)
        // With the licence removed after offline mode began, the delegate's createPlayback fails
        // and the player offers to go online.
        awaitResult<Unit> { manager.removeLocalLicense(items[0].contentId, callback(it)) }
        player.play()
        idleMainUntil { ShadowAlertDialog.getLatestDialog() != null }
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // The player is closed before the positive button is clicked, so the click must not switch
        // offline mode off.
        player.close()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.offlineMode)
    }
}
