/*
 * Immutable holder of a header name, scheme and value, compared by value.
 */
package com.bradavio.drmx.player

data class PlaybackAuthorization(
    val headerName: String,
    val scheme: String,
    val value: String
)
