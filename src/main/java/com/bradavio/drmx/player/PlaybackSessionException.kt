/*
 * Playback session failure carrying a code, optional status and request id, and a retryable flag.
 */
package com.bradavio.drmx.player

class PlaybackSessionException(
    val code: String,
    message: String,
    val status: Int? = null,
    val retryable: Boolean = false,
    val requestId: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
