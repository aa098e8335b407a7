/*
 * Pairs a license lifetime with a playback window, both in seconds.
 */
package com.bradavio.drmx.player

internal data class LicenseDurations(
    val licenseSeconds: Long,
    val playbackSeconds: Long,
)
