package com.bradavio.drmx.player

/**
 * Delivers either the playback session or the failure through one Result.
 */
interface PlaybackSessionCallback {
    fun complete(result: Result<PlaybackSession>)
}
