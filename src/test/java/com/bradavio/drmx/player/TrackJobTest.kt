/*
 * Checks the player's quality, audio and subtitle choices against the stub backend by opening a
 * content and waiting for its "ready" event. It then selects tracks and waits until the media3
 * player reports them. Selections are applied asynchronously, so each one is confirmed with an
 * await on the live format rather than asserted at once.
 */
package com.bradavio.drmx.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** L3: quality, audio and subtitle choices and selection under the licence ceiling. */
class TrackJobTest : PlayerJobTest() {
    @Test
    fun choicesFollowTheLicenceCeilingAndSelectionsApply() {
        val player = newPlayer()
        player.open("stub-short-license")
        await("ready") { "ready" in names() }
        // The "stub-short-license" licence caps playback at 240, so 360 is still listed below but
        // marked unavailable with a reason.
        assertEquals(240, player.playbackInfo?.maximumHeight)
        val quality = player.qualityChoices()
        assertEquals(listOf(360, 240), quality.map { it.height })
        assertEquals(listOf(false, true), quality.map { it.available })
        assertEquals("Not included in this license", quality[0].unavailableReason)
        // Selecting a height above the licence ceiling returns false and leaves the selection
        // alone; the allowed 240 returns true.
        assertFalse(player.selectQuality(360))
        assertTrue(player.selectQuality(240))
        await("240p") { player.media3Player.videoFormat?.height == 240 }
        assertEquals(240, player.qualityChoices().single { it.selected }.height)

        assertEquals(listOf("en", "zh"), player.audioChoices().map { it.language })
        assertTrue(player.selectAudioTrack(player.audioChoices().single { it.language == "zh" }.id))
        assertTrue(player.selectSubtitleTrack(player.subtitleChoices().single().id))
        await("zh audio, en subtitles") {
            player.media3Player.audioFormat?.language == "zh" && player.subtitleChoices().single().selected
        }
        assertTrue(player.selectSubtitleTrack(null))
        await("subtitles off") { !player.subtitleChoices().single().selected }
        // One audiochange for zh, then one captionchange for turning subtitles on and one for
        // turning them off; the quality change adds no event ending in "change".
        assertEquals(listOf("audiochange", "captionchange", "captionchange"),
            names().filter { it.endsWith("change") })
    }

    @Test
    fun theAppsQualityDefaultCapsALicensedHeight() {
        val player = newPlayer()
        // Set before open so the app's 300 cap decides the starting quality: the tallest offered
        // height not above 300 is 240.
        player.playbackDefaults = DrmXPlaybackDefaults(qualityHeight = 300)
        player.open(WAYMAKER)
        await("ready") { "ready" in names() }
        assertEquals(240, player.selectedQualityHeight)
        // Unlike the licence ceiling, the app default only picks the starting selection and marks
        // no choice unavailable.
        assertEquals(listOf(true, true), player.qualityChoices().map { it.available })
        await("240p") { player.media3Player.videoFormat?.height == 240 }
    }
}
