/*
 * Runs a whole player against the backend provided by PlayerJobTest and checks the ad rules from
 * the outside. It counts the tag requests the backend recorded and the ad and error reports the
 * player emitted. Session tags, default tags and contentType "live" are each driven through open.
 */
package com.bradavio.drmx.player

import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** L4: session, prepare and default ad tags through the IMA stand-in, and the refusals of mandatory ads. */
class AdsJobTest : PlayerJobTest() {
    /**
     * Counts recorded backend requests for the VAST tag path carrying the given content id.
     */
    private fun tagRequests(contentId: String) = backend.requests.count { "/ads/vast.xml?contentId=$contentId" in it }

    private fun errorCodes(name: String) = reports.filter { it.name == name }.map { it.errorCode }

    @Test
    fun aSessionAdTagIsRequestedAndReportedBeforeContentPlays() {
        val player = newPlayer(PlayerView(context))
        player.open("stub-ads-vast")
        await("play") { "play" in names() }
        assertEquals(1, tagRequests("stub-ads-vast"))
        // The tag is fetched once, and the request and load reports come before content play.
        assertEquals(listOf("adrequest", "adloaded"), reports.filter { it.category == "ad" }.map { it.name })
        assertFalse(player.blocksPlaylistSelection)
    }

    @Test
    fun mandatoryAdsThatCannotRunStopPlaybackWithAdvertisingFailed() {
        val player = newPlayer(PlayerView(context))
        player.open("stub-ads-unavailable")
        await("error") { errors.isNotEmpty() }
        assertEquals(listOf("ad_load_failed"), errorCodes("aderror"))
        assertEquals(listOf("advertising_failed"), errorCodes("error"))
        // The failed playback's session is released exactly once.
        await("release") { backend.releasedSessions.size == 1 }

        // Live playback cannot honour session ads: refused before any tag request.
        player.open("stub-ads-vast", contentType = "live")
        // The live case is rejected before any network request, so the tag count stays zero and
        // play never fires.
        await("live error") { errors.size == 2 }
        assertEquals("advertising_failed", errors.last().code)
        assertEquals(0, tagRequests("stub-ads-vast"))
        assertFalse("play" in names())
    }

    @Test
    fun withoutAnAdViewOptionalAdsAreSkippedAndMandatoryOnesFail() {
        // This player is built without a PlayerView, so there is nowhere to show ads. The optional
        // default tag is skipped with an aderror and content still plays. The mandatory session
        // tag fails playback.
        val player = newPlayer()
        player.adsConfiguration = DrmXAdsConfiguration(
            defaultTag = DrmXAdvertisingConfiguration("vast", "${backend.root}/ads/vast.xml?contentId=default")
        )
        player.open(WAYMAKER)
        await("play") { "play" in names() }
        assertEquals(listOf("ad_view_unavailable"), errorCodes("aderror"))
        player.open("stub-ads-vast")
        await("error") { errors.isNotEmpty() }
        assertEquals("advertising_failed", errors.single().code)
        assertEquals(0, tagRequests("default") + tagRequests("stub-ads-vast"))
    }
}
