/*
 * Value snapshot of one offline license: the content and manifest it covers, height and track
 * limits, timestamps, state and remaining durations, which may be null.
 */
package com.bradavio.drmx.player

data class DrmXOfflineLicenseInfo(
    val offlineLicenseId: String,
    val contentId: String,
    val manifestUrl: String,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val acquiredAtEpochMilliseconds: Long,
    val updatedAtEpochMilliseconds: Long,
    val state: DrmXOfflineLicenseState,
    val licenseDurationRemainingSeconds: Long?,
    val playbackDurationRemainingSeconds: Long?,
    val playerBranding: DrmXPlayerBranding = DrmXPlayerBranding()
)
