/*
 * Drives DrmXOfflineManager through the whole life of an offline licence, with StubMediaDrm
 * shadowing the platform CDM and StubBackend answering licence requests. Each test installs the
 * device, starts the backend and signs in, then passes the cookie as the viewer headers. It checks
 * outcomes by inspecting the returned state, the manager's stored records, the key sets present on
 * the device, and the licence requests the backend received. The call helper turns each
 * callback-style operation into a Result that is awaited on the main looper.
 */
package com.bradavio.drmx.player

import android.media.MediaDrm
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.C
import com.bradavio.drmx.stubs.StubBackend
import com.bradavio.drmx.stubs.StubDevice
import com.bradavio.drmx.stubs.StubMediaDrm
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** L6: offline licences acquired, checked, prepared, renewed, released and removed through the stand-in CDM and backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubMediaDrm::class])
class DrmXOfflineManagerTest {
    private lateinit var backend: StubBackend
    private lateinit var viewer: Map<String, String>
    private val manager = DrmXOfflineManager(RuntimeEnvironment.getApplication())
    /**
     * Recomputed on every access from the current display metrics.
     */
    private val caps get() = WidevineCapabilities.offlinePlaybackCapabilities("android", displayMetrics)
    private val endpoint get() = "${backend.root}/api/drmx/playback-session"

    @Before fun setUp() { StubDevice.install(); backend = StubBackend.start(); viewer = mapOf("Cookie" to backend.signIn()) }
    @After fun tearDown() { manager.close(); backend.close() }

    /**
     * Wraps a DrmXOfflineLicenseCallback around awaitResult, so each manager operation yields a
     * Result once its callback has run on the main looper.
     */
    private fun call(block: (DrmXOfflineLicenseCallback) -> Unit) = awaitResult<DrmXOfflineLicenseInfo> { done ->
        block(object : DrmXOfflineLicenseCallback { override fun complete(result: Result<DrmXOfflineLicenseInfo>) = done(result) })
    }
    private fun prepare(id: String, force: Boolean = false) =
        call { manager.prepareLicense(endpoint, id, caps, viewer, force = force, callback = it) }
    /**
     * Tags each backend licence request with "+ks" when it carried a keySetId, which tells a fresh
     * acquisition apart from a renewal or release of a stored key set.
     */
    private fun licenseTypes() = backend.licenseRequests.map { it.getString("type") + if (it.isNull("keySetId")) "" else "+ks" }

    @Test fun acquireCheckPrepareRenewPlayAndRelease() {
        val id = "waymaker4k-smart-vbr-6s-20260828"
        val acquired = call { manager.acquireLicense(endpoint, id, caps, viewer, it) }.getOrThrow()
        assertEquals(DrmXOfflineLicenseState.USABLE, acquired.state)
        // 2_591_000 s is 1_000 s short of thirty days (2_592_000 s), so the licence was issued
        // with about thirty days left.
        assertTrue(acquired.licenseDurationRemainingSeconds!! > 2_591_000)
        // A stored licence blocks a second acquisition.
        assertTrue(runCatching { manager.acquireLicense(endpoint, id, caps, viewer, object : DrmXOfflineLicenseCallback {
            override fun complete(result: Result<DrmXOfflineLicenseInfo>) = Unit }) }.exceptionOrNull() is IllegalArgumentException)
        // The stored record lists as STORED with both remaining durations null, unlike the USABLE
        // info returned by the acquisition.
        assertEquals(listOf(acquired.copy(state = DrmXOfflineLicenseState.STORED, licenseDurationRemainingSeconds = null,
            playbackDurationRemainingSeconds = null)), manager.listStoredLicenses())
        assertEquals(DrmXOfflineLicenseState.USABLE, call { manager.checkLicense(id, it) }.getOrThrow().state)

        // Thirty days left: prepare answers from the check; forced, it renews the stored key set.
        assertEquals(DrmXOfflineLicenseState.USABLE, prepare(id).getOrThrow().state)
        // Only the original acquisition reached the backend, so the unforced prepare answered
        // without a licence request.
        assertEquals(listOf("offline"), licenseTypes())
        assertEquals(DrmXOfflineLicenseState.USABLE, prepare(id, force = true).getOrThrow().state)
        assertEquals(DrmXOfflineLicenseState.USABLE, call { manager.renewLicense(endpoint, id, caps, viewer, it) }.getOrThrow().state)
        // The forced prepare and the explicit renewal each sent a request carrying the stored key
        // set.
        assertEquals(listOf("offline", "offline+ks", "offline+ks"), licenseTypes())

        val request = manager.createDownloadRequest(id)
        val playback = manager.createPlayback(id, selectedHeight = 720)
        // The download request is keyed by the offline licence id and points at the licence's
        // manifest URL.
        assertEquals(listOf(acquired.offlineLicenseId, acquired.manifestUrl), listOf(request.id, request.uri.toString()))
        assertArrayEquals(request.keySetId, playback.mediaItem.localConfiguration!!.drmConfiguration!!.keySetId)
        // A requested height above the licence's maximumHeight makes createPlayback fail.
        assertTrue(runCatching { manager.createPlayback(id, selectedHeight = acquired.maximumHeight + 1) }.isFailure)

        // During an outage a renewal fails with the backend's code and the licence stays stored.
        backend.outage = true
        assertEquals("service_unavailable", (prepare(id, force = true).exceptionOrNull() as PlaybackSessionException).code)
        backend.outage = false
        assertEquals(DrmXOfflineLicenseState.RELEASED, call { manager.releaseLicense(endpoint, id, caps, viewer, it) }.getOrThrow().state)
        // A release sends the stored key set, and the local record is gone afterwards.
        assertEquals("release+ks", licenseTypes().last())
        assertNull(manager.getStoredLicense(id))
    }

    @Test fun dueLicenceRenewsLostOneRecoversAndLocalRemoval() {
        val id = "stub-short-license"
        call { manager.acquireLicense(endpoint, id, caps, viewer, it) }.getOrThrow()
        // One hour left is inside the default day of lead time, so prepare renews on its own.
        assertEquals(DrmXOfflineLicenseState.USABLE, prepare(id).getOrThrow().state)
        assertEquals(listOf("offline", "offline+ks"), licenseTypes())

        // The device lost the key set: the check fails and prepare acquires the licence again.
        val drm = MediaDrm(C.WIDEVINE_UUID)
        fun keySet() = manager.createDownloadRequest(id).keySetId!!
        fun onDevice(keySet: ByteArray) = drm.offlineLicenseKeySetIds.any(keySet::contentEquals)
        drm.removeOfflineLicense(keySet())
        assertTrue(call { manager.checkLicense(id, it) }.isFailure)
        assertEquals(DrmXOfflineLicenseState.USABLE, prepare(id).getOrThrow().state)
        // Because the check failed, prepare acquired a fresh licence, and the new key set is
        // present on the device.
        val recovered = keySet()
        assertTrue(onDevice(recovered))

        // Local removal drops the record and the device's key set, without asking the backend.
        val requests = backend.requests.size
        assertEquals(DrmXOfflineLicenseState.RELEASED, call { manager.removeLocalLicense(id, it) }.getOrThrow().state)
        assertEquals(listOf(0, false, requests), listOf(manager.listStoredLicenses().size, onDevice(recovered), backend.requests.size))
        drm.release()
    }

    @Test fun aFailedSessionRequestAnswersThroughTheCallbackHandler() {
        val thread = HandlerThread("callbacks").apply { start() }
        // With a callbackHandler, results are posted to that handler's thread instead of the main
        // thread.
        val handled = DrmXOfflineManager(RuntimeEnvironment.getApplication(), callbackHandler = Handler(thread.looper))
        // The callback runs on the handler thread while the test polls from the main thread, so
        // the result is passed through an AtomicReference.
        val answeredOn = AtomicReference<Thread>()
        // During the outage the request fails, which shows that failures are posted to the handler
        // as well.
        backend.outage = true
        handled.acquireLicense(endpoint, "waymaker4k-smart-vbr-6s-20260828", caps, viewer, object : DrmXOfflineLicenseCallback {
            override fun complete(result: Result<DrmXOfflineLicenseInfo>) = answeredOn.set(Thread.currentThread()) })
        idleMainUntil { answeredOn.get() != null }
        assertEquals(thread, answeredOn.get())
        handled.close()
        thread.quit()
    }
}
