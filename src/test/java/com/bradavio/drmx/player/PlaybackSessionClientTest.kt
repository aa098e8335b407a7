/*
 * Provides the shared waiting helpers and tests PlaybackSessionClient against StubBackend.
 * idleMainUntil alternates short sleeps, which let background requests progress, with advancing
 * the main looper's clock. awaitResult builds on idleMainUntil to turn any callback into a
 * returned Result. The tests check streaming and offline sessions, release, player configuration
 * and playlist requests. They also check how problem responses, outages and a closed backend
 * become PlaybackSessionException fields, and which inputs are rejected before any request.
 */
package com.bradavio.drmx.player

import android.os.Looper
import com.bradavio.drmx.stubs.StubBackend
import com.bradavio.drmx.stubs.StubDevice
import com.bradavio.drmx.stubs.StubMediaDrm
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Idles the main looper (and its clock) until done() holds, failing after about ten seconds. */
internal fun idleMainUntil(done: () -> Boolean) {
    // The deadline is ten seconds of System.nanoTime, which is separate from the looper clock that
    // idleFor advances.
    val end = System.nanoTime() + 10_000_000_000L
    while (!done()) {
        check(System.nanoTime() < end) { "Timed out waiting on the main looper" }
        Thread.sleep(2)
        // idleFor moves the looper clock forward 10 ms and runs everything due, so delayed posts
        // also fire while waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** Runs call and idles the main looper until its callback has answered. */
internal fun <T> awaitResult(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
    // The callback sets answer on the main looper; a callback that never answers ends in the
    // ten-second timeout.
    var answer: Result<T>? = null
    call { answer = it }
    idleMainUntil { answer != null }
    return answer!!
}

internal val displayMetrics get() = RuntimeEnvironment.getApplication().resources.displayMetrics

/** L8: Contract v1 sessions, release, player configuration and playlist against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubMediaDrm::class])
class PlaybackSessionClientTest {
    private lateinit var backend: StubBackend
    private val client = PlaybackSessionClient()
    private val id = "waymaker4k-smart-vbr-6s-20260828"
    private val endpoint get() = "${backend.root}/api/drmx/playback-session"

    @Before fun setUp() { StubDevice.install(); backend = StubBackend.start() }
    @After fun tearDown() { client.close(); backend.close() }

    /**
     * Builds playback capabilities from the current display metrics and returns the session Result
     * once the callback has answered.
     */
    private fun streaming(headers: Map<String, String>, contentId: String = id) = awaitResult<PlaybackSession> { done ->
        client.createStreamingSession(endpoint, contentId, WidevineCapabilities.playbackCapabilities("android", displayMetrics),
            customerAuthenticationHeaders = headers, callback = object : PlaybackSessionCallback {
                override fun complete(result: Result<PlaybackSession>) = done(result)
            })
    }

    @Test fun sessionsReleaseConfigurationAndPlaylist() {
        val viewer = mapOf("Cookie" to backend.signIn())
        val session = streaming(viewer).getOrThrow()
        assertEquals(listOf(id, "${backend.root}/api/drmx/license"), listOf(session.contentId, session.drm.licenseServerUrl))
        // The first release succeeds, and the backend records the released session id.
        assertTrue(awaitResult<Boolean> { client.release(session, it) }.getOrThrow())
        assertEquals(listOf(session.sessionId), backend.releasedSessions)
        // A second release is refused by the backend and reads as false, not as an error.
        assertFalse(awaitResult<Boolean> { client.release(session, it) }.getOrThrow())

        val offline = awaitResult<OfflineLicenseSession> { done ->
            client.createOfflineLicenseSession(endpoint, id, WidevineCapabilities.offlinePlaybackCapabilities("android", displayMetrics),
                OfflineLicenseOperation.ACQUIRE, customerAuthenticationHeaders = viewer, callback = object : OfflineLicenseSessionCallback {
                    override fun complete(result: Result<OfflineLicenseSession>) = done(result)
                })
        }.getOrThrow()
        // An ACQUIRE offline session comes back with a licence id and a policy that allows
        // renewal.
        assertTrue(offline.offlineLicenseId.isNotBlank() && offline.policy.renewAllowed)

        val experience = awaitResult<org.json.JSONObject> {
            client.playerConfiguration("${backend.root}/api/drmx/player-configuration", "stub-experience",
                WidevineCapabilities.playbackCapabilities("android", displayMetrics), viewer, it)
        }.getOrThrow().getJSONObject("playerExperience")
        assertEquals("light", experience.getJSONObject("configuration").getJSONObject("ui").getString("theme"))

        // An endpoint that already has a query gets the platform joined with '&'.
        val playlist = awaitResult<List<DrmXPlaylistItem>> {
            client.playlist("${backend.root}/api/drmx/playlist?view=all", "android", viewer, it)
        }.getOrThrow()
        assertEquals(listOf(id, "stub-experience"), listOf(playlist.first().contentId, playlist.last().contentId))
        // The platform is appended after the existing query, giving "view=all&platform=android".
        assertTrue(backend.requests.any { it.endsWith("/api/drmx/playlist?view=all&platform=android") })
    }

    @Test fun problemDocumentsBecomeExceptions() {
        // Flattens a failure into code, status, retryable and whether the request id starts with
        // "req-".
        fun problem(result: Result<*>) = (result.exceptionOrNull() as PlaybackSessionException)
            .let { listOf(it.code, it.status, it.retryable, it.requestId?.startsWith("req-")) }
        assertEquals(listOf("authentication_required", 401, false, true), problem(streaming(emptyMap())))
        val viewer = mapOf("Cookie" to backend.signIn())
        assertEquals(listOf("content_not_found", 404, false, true), problem(streaming(viewer, "no-such-content")))
        backend.outage = true
        assertEquals(listOf("service_unavailable", 503, true, true), problem(streaming(viewer)))
        // With the backend closed no response arrives, so the failure has no status and no request
        // id.
        backend.close()
        // No answer at all is a retryable playback_session_unavailable without a status.
        assertEquals(listOf("playback_session_unavailable", null, true, null), problem(streaming(viewer)))
        // Site credentials never leave the device, and plain HTTP is refused before any request.
        assertTrue(streaming(mapOf("X-DRMX-Client-Secret" to "s")).exceptionOrNull() is IllegalArgumentException)
        // The secret header above fails through the callback as a failed Result, whereas the plain
        // HTTP playlist URL throws from the call itself.
        assertTrue(runCatching { client.playlist("http://example.com/playlist", "android", viewer) {} }
            .exceptionOrNull() is IllegalArgumentException)
    }
}
