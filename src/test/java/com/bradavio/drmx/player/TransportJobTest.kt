/*
 * Drives transport and host lifecycle on the player against the stub backend: pause, absolute and
 * relative seeks, stopping and restarting the host, then a second player resuming where the first
 * stopped. The test reads the same playback history the player writes, under the "default" scope,
 * to check saved positions and remembered audio and subtitle languages. Events from both players
 * collect in one list, which is why the second "ready" is counted rather than looked up.
 */
package com.bradavio.drmx.player

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** L2: transport, host lifecycle, resume positions and remembered track languages. */
class TransportJobTest : PlayerJobTest() {
    /** Plays each 4 s stand-in item four times in one window, so resume points fit the 3 s / 5 s rule. */
    private class Longer(private val inner: DefaultMediaSourceFactory) : MediaSource.Factory by inner {
        /**
         * Four copies of the item, each declared as 4000 ms, make one 16 s window, so 12 s lies 4
         * s from the end.
         */
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = ConcatenatingMediaSource2.Builder()
            .setMediaItem(mediaItem).apply { repeat(4) { add(inner.createMediaSource(mediaItem), 4_000) } }.build()
    }

    private fun longPlayer() = newPlayer(factory = Longer(DefaultMediaSourceFactory(context)))

    private fun DrmXPlayer.position() = media3Player.currentPosition

    @Test
    fun transportLifecycleResumeAndRememberedLanguages() {
        val history = DrmXPlaybackHistory(context, "default")
        val first = longPlayer()
        first.open(WAYMAKER)
        await("play") { "play" in names() }
        first.pause()
        assertEquals("pause", names().last())
        // seekTo and seekBy take seconds while currentPosition is in milliseconds, hence 9.0
        // against 9_000..9_500.
        first.seekTo(9.0)
        await("seek end") { "seekend" in names() }
        assertTrue(first.position() in 9_000L..9_500L)
        // A backward seek past the start clamps to 0 rather than going negative.
        first.seekBy(-60.0)
        assertEquals(0L, first.position())
        first.seekBy(8.0)
        first.play()
        await("playing") { first.media3Player.isPlaying }
        assertTrue(first.selectAudioTrack(first.audioChoices().single { it.language == "zh" }.id))
        assertTrue(first.selectSubtitleTrack(first.subtitleChoices().single { it.language == "en" }.id))
        // Stopping the host clears playWhenReady and writes the current position to the history,
        // which is read straight back.
        first.onHostStopped()
        assertFalse(first.media3Player.playWhenReady)
        val stoppedAt = first.position()
        assertEquals(stoppedAt, history.position(WAYMAKER))
        // Coming back (not from an ad click) is a new opening: that playback ends and is released.
        val session = requireNotNull(first.playbackInfo).sessionId
        // Restarting the host ends the old playback with a "stop" event; the backend records the
        // session release asynchronously, hence the await.
        assertTrue(first.onHostStarted())
        assertEquals("stop", names().last())
        await("release") { session in backend.releasedSessions }
        first.close()

        val second = longPlayer()
        second.open(WAYMAKER)
        await("ready") { events.count { it.name == "ready" } == 2 }
        // The second player resumes at or after the saved point, since playback may have moved on
        // before the first load completes.
        assertTrue(second.position() >= stoppedAt)
        await("remembered tracks") {
            second.audioChoices().singleOrNull { it.selected }?.language == "zh" &&
                second.subtitleChoices().singleOrNull { it.selected }?.language == "en"
        }
        // Within 5 s of the end counts as finished: the resume point goes back to 0.
        second.seekTo(12.0)
        await("playing at 12 s") { second.media3Player.isPlaying && second.position() >= 12_000L }
        second.pause()
        // Pausing saves the position, and because 12 s is within 5 s of the 16 s end, it is stored
        // as 0.
        await("saved") { history.position(WAYMAKER) == 0L }
    }

    @Test
    fun aPauseWhileAuthorizingKeepsPlaybackFromStarting() {
        val player = newPlayer()
        player.open(WAYMAKER)
        player.pause()
        await("ready") { "ready" in names() }
        // Giving the player 500 ms after "ready" shows the earlier pause held and playback did not
        // start on its own.
        idle(500)
        assertFalse(player.media3Player.isPlaying)
        player.play()
        await("play") { "play" in names() }
    }
}
