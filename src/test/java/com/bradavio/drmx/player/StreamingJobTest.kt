/*
 * Runs full streaming flows through the shared harness. The first test authorizes, plays, stops,
 * plays a second item on the same player and closes, checking the licence set-up, the event order,
 * session release and report numbering. The second test is refused because no sign-in cookie is
 * sent. The third issues two prepares back to back. Release happens asynchronously, so each
 * release is checked with await.
 */
package com.bradavio.drmx.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** L1: DrmXPlayer authorizes with the customer endpoint, plays the Widevine item and releases the session. */
class StreamingJobTest : PlayerJobTest() {
    @Test
    fun prepareAuthorizesPlaysAndReleasesTheSessionOnStopAndClose() {
        val player = newPlayer()
        player.open(WAYMAKER)
        await("play") { "play" in names() }
        // The session id is read once play is seen, so the release check that follows can look for
        // this exact id.
        val session = requireNotNull(player.playbackInfo).sessionId
        val drm = requireNotNull(player.media3Player.currentMediaItem?.localConfiguration?.drmConfiguration)
        // The licence URI and the SDK header come from the prepared media item's DRM
        // configuration.
        assertEquals("${backend.root}/api/drmx/license", drm.licenseUri.toString())
        assertEquals("1", drm.licenseRequestHeaders["X-DRMX-Device-SDK"])
        // The licence server only answers the session's bearer token.
        assertEquals(listOf("streaming"), backend.licenseRequests.map { it.getString("type") })
        // Only these three events are kept for the check, and they must appear in this order.
        assertEquals(listOf("authorizing", "ready", "play"), names().filter { it in setOf("authorizing", "ready", "play") })
        player.stop()
        // stop is already the last event when stop() returns, while the session release is awaited
        // afterwards.
        assertEquals("stop", names().last())
        await("release") { session in backend.releasedSessions }

        // The same player prepares a second item after being stopped.
        player.open(FRESH_OIL)
        await("second play") { names().count { it == "play" } == 2 }
        val second = requireNotNull(player.playbackInfo).sessionId
        // close releases the current session just as stop does.
        player.close()
        await("release on close") { second in backend.releasedSessions }
        // Reports number each experience from 1 under one playback id.
        val last = reports.filter { it.contentId == FRESH_OIL }
        assertEquals((1L..last.size).toList(), last.map { it.sequence })
        assertEquals(1, last.map { it.playbackId }.distinct().size)
        // The first experience's reports use a different playback id from the second one's.
        assertTrue(reports.first().playbackId != last.first().playbackId)
    }

    @Test
    fun aRefusedSessionReportsTheBackendsCodeAndPlaysNothing() {
        val player = newPlayer()
        player.open(WAYMAKER, signedIn = false)
        await("error") { errors.isNotEmpty() }
        // Without a cookie the backend's code and its HTTP status 401 reach the listener, and the
        // error event carries the same code.
        assertEquals("authentication_required", errors.single().code)
        assertEquals(401, errors.single().status)
        assertEquals("authentication_required", events.last { it.name == "error" }.errorCode)
        // No media item was ever set, so nothing was handed to the player.
        assertNull(player.media3Player.currentMediaItem)
    }

    @Test
    fun aNewerPrepareWinsOverAnOlderSessionStillInFlightWhichIsReleased() {
        val player = newPlayer()
        player.open(WAYMAKER)
        // The second prepare starts before the first session has settled.
        player.open(FRESH_OIL)
        await("play") { "play" in names() }
        player.pause()
        val current = requireNotNull(player.playbackInfo)
        assertEquals(FRESH_OIL, current.contentId)
        await("release of the older session") { backend.releasedSessions.isNotEmpty() }
        // The older session is released, while the winning session stays unreleased.
        assertFalse(current.sessionId in backend.releasedSessions)
    }
}
