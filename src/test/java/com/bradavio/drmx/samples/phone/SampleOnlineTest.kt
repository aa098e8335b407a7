package com.bradavio.drmx.samples.phone

import org.junit.Assert.assertEquals
import org.junit.Test

/** S2: sign in, play an item with the demo cookie, then a second item after the first. */
class SampleOnlineTest : SampleJobTest() {
    @Test
    fun signsInPlaysOnlineAndPlaysASecondItemAfterTheFirst() {
        click(labelled("Sign in"))
        await("sign-in") { activity.status.text == "Signed in." }
        labelled("Signed in")
        click(control("Play"))
        val media = activity.player.core.media3Player
        await("first play") { media.isPlaying }
        val first = requireNotNull(activity.player.core.playbackInfo)
        assertEquals(DemoConfiguration.contentId, first.contentId)
        click(control("Next"))
        await("second play") { media.isPlaying && activity.player.core.playbackInfo?.contentId == "video-Goodness-of-God-3" }
        assertEquals("video-Goodness-of-God-3", selected())
        await("release of the first session") { first.sessionId in backend.releasedSessions }
        // One sign-in: its cookie authorized both sessions, whose licences were granted.
        assertEquals(1, backend.requests.count { it.endsWith("/demo/sign-in") })
        assertEquals(2, backend.requests.count { it.endsWith("/api/drmx/playback-session") })
        assertEquals(listOf("streaming", "streaming"), backend.licenseRequests.map { it.getString("type") })
    }
}
