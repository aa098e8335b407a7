package com.bradavio.drmx.player

/**
 * Shared constants for the session contract version and the streaming playback mode.
 */
object PlaybackSessionContract {
    const val VERSION = 1
    const val STREAMING = "streaming"
}
