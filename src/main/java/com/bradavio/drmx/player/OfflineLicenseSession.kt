/*
 * Holds one validated offline license response: identifiers, manifest and authorization expiry,
 * DRM settings, policy limits, and branding that defaults when absent.
 */
package com.bradavio.drmx.player

internal data class OfflineLicenseSession(
    val contractVersion: Int,
    val playbackMode: String,
    val offlineLicenseId: String,
    val contentId: String,
    val contentType: String,
    val drmSystem: String,
    val manifestUrl: String,
    val authorizationExpiresAt: String,
    val drm: PlaybackDrmConfiguration,
    val policy: OfflineLicensePolicyConfiguration,
    val playerBranding: DrmXPlayerBranding = DrmXPlayerBranding()
)
