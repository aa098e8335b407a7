package com.bradavio.drmx.samples.phone

import android.widget.ImageButton
import com.bradavio.drmx.player.ControlIcon
import com.bradavio.drmx.player.DrmXTelevisionUiConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** L16: the sample on a television, a full-screen player played through the television controls. */
@Config(qualifiers = "w960dp-h540dp-land-television")
class SampleTelevisionTest : SampleJobTest() {
    @Test
    fun playsAnItemPickedFromThePlaylistThroughTheTelevisionControls() {
        val player = activity.player
        player.updateUi(player.view.playerView.uiConfiguration.copy(
            television = DrmXTelevisionUiConfiguration(controlOrder = listOf("playlist", "play", "captions", "mute", "settings")),
        ))
        // Only the listed controls, in that order, each labelled; no phone download controls.
        val row = views().filter { it is ImageButton && it.drawable is ControlIcon && it.isShown }.map { it.contentDescription }
        assertEquals(listOf("Playlist", "Play", "Captions", "Mute", "Settings"), row)
        labelled("Mute")
        assertTrue(shown("Download").isEmpty() && shown("Downloaded videos").isEmpty())

        // The playlist control shows the playlist over the video; a row plays its item.
        assertTrue(shown("7 videos").isEmpty())
        click(control("Playlist"))
        click(described("Play Goodness of God"))
        val media = player.core.media3Player
        await("playback") { media.isPlaying }
        assertEquals("video-Goodness-of-God-3", selected())
        click(control("Playlist"))
        assertTrue(shown("7 videos").isEmpty())

        click(control("Mute"))
        assertEquals(0f, media.volume)
        click(control("Unmute"))
        assertEquals(1f, media.volume)
        // Captions opens the captions choices alone; English turns the subtitles on.
        click(control("Captions"))
        assertTrue(shown("Quality").isEmpty())
        click(labelled("English"))
        await("subtitles") { player.core.subtitleChoices().single().selected }
    }
}
