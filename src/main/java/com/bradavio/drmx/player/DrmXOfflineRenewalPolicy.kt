/*
 * Decides from a license's state and known remaining durations whether to renew it; the
 * 86,400-second default window is one day.
 */
package com.bradavio.drmx.player

object DrmXOfflineRenewalPolicy {
    @JvmStatic
    @JvmOverloads
    fun needsRenewal(
        info: DrmXOfflineLicenseInfo,
        renewBeforeSeconds: Long = 86_400L
    ): Boolean {
        require(renewBeforeSeconds >= 0)
        if (info.state == DrmXOfflineLicenseState.RELEASED) return false
        if (info.state == DrmXOfflineLicenseState.EXPIRED) return true
        // Null durations are dropped, so two nulls give false; 3,600 seconds left with the default
        // window gives true.
        return listOfNotNull(
            info.licenseDurationRemainingSeconds,
            info.playbackDurationRemainingSeconds
        ).any { it <= renewBeforeSeconds }
    }
}
