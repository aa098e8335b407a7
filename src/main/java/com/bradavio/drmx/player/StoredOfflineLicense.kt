/*
 * Holds a persisted offline license record and converts it into a public info object whose state
 * comes from optional remaining durations. The key set ID and license server URL stay in the
 * record and are not passed to the info object.
 */
package com.bradavio.drmx.player

internal data class StoredOfflineLicense(
    val offlineLicenseId: String,
    val contentId: String,
    val manifestUrl: String,
    val licenseServerUrl: String,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val keySetId: ByteArray,
    val acquiredAtEpochMilliseconds: Long,
    val updatedAtEpochMilliseconds: Long,
    val playerBranding: DrmXPlayerBranding = DrmXPlayerBranding()
) {
    fun toInfo(durations: LicenseDurations?): DrmXOfflineLicenseInfo {
        // With no durations the state is STORED. USABLE needs both remaining counts above zero, so
        // licenseSeconds 3600 with playbackSeconds 0 gives EXPIRED.
        val state = when {
            durations == null -> DrmXOfflineLicenseState.STORED
            durations.licenseSeconds > 0 && durations.playbackSeconds > 0 ->
                DrmXOfflineLicenseState.USABLE

            else -> DrmXOfflineLicenseState.EXPIRED
        }
        return DrmXOfflineLicenseInfo(
            offlineLicenseId = offlineLicenseId,
            contentId = contentId,
            manifestUrl = manifestUrl,
            maximumHeight = maximumHeight,
            allowedTrackTypes = allowedTrackTypes,
            acquiredAtEpochMilliseconds = acquiredAtEpochMilliseconds,
            updatedAtEpochMilliseconds = updatedAtEpochMilliseconds,
            state = state,
            licenseDurationRemainingSeconds = durations?.licenseSeconds,
            playbackDurationRemainingSeconds = durations?.playbackSeconds,
            playerBranding = playerBranding
        )
    }
}
