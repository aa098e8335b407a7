/*
 * Holds an offline license policy: persistence, renewal, height cap, allowed track types, and
 * optional durations in seconds.
 */
package com.bradavio.drmx.player

data class OfflineLicensePolicyConfiguration(
    val persistent: Boolean,
    val renewAllowed: Boolean,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val licenseDurationSeconds: Long?,
    val rentalDurationSeconds: Long?,
    val playbackDurationSeconds: Long?,
    val renewalDurationSeconds: Long?,
)
