package com.bradavio.drmx.player

/**
 * The result arrives untyped as Any?, so implementations must check its type themselves.
 */
interface PlaybackSessionCallback {
    fun complete(result: Any?)
}
