/*
 * Holds host choices for remembering tracks and resuming position, and rejects progress intervals
 * outside 1 to 300 seconds.
 */
package com.bradavio.drmx.player

/**
 * Host-configurable playback persistence policy.
 */
data class DrmXPlaybackPreferences(
    val rememberTracks: Boolean = true,
    val resumePosition: Boolean = true,
    val progressIntervalSeconds: Int = 10,
) {
    init {
        require(progressIntervalSeconds in 1..300)
    }
}
