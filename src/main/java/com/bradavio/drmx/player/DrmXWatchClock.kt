package com.bradavio.drmx.player

internal class DrmXWatchClock {
    private var last: Long? = null
    private var playing = false
    var seconds = 0.0
        private set

    /**
     * Time is credited for the gap after a sample that said it was playing. Each gap is clamped to
     * 0–5000 ms, so a backward clock adds nothing. Example: playing at 0 ms, next sample at 8000
     * ms adds 5.0.
     */
    fun sample(now: Long, isPlaying: Boolean): Double {
        val previous = last
        if (previous != null && playing) {
            // A single gap between samples counts for at most five seconds.
            seconds += (now - previous).coerceIn(0, 5_000L) / 1_000.0
        }
        last = now
        playing = isPlaying
        return seconds
    }
}
