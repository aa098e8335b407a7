/*
 * Holds one playback session's settings as an immutable value: identifiers, manifest location,
 * expiry, and DRM, release and policy configuration.
 */
package com.bradavio.drmx.player

import org.json.JSONObject

/**
 * Branding and presentation default to fresh instances; advertising, watermark and player
 * experience JSON stay null unless given.
 */
data class PlaybackSession(
    val contractVersion: Int,
    val playbackMode: String,
    val sessionId: String,
    val contentId: String,
    val drmSystem: String,
    val manifestUrl: String,
    val expiresAt: String,
    val drm: PlaybackDrmConfiguration,
    val release: PlaybackReleaseConfiguration,
    val policy: PlaybackPolicyConfiguration,
    val playerBranding: DrmXPlayerBranding = DrmXPlayerBranding(),
    val presentation: DrmXPresentation = DrmXPresentation(),
    val advertising: DrmXAdvertisingConfiguration? = null,
    val watermark: DrmXWatermark? = null,
    val playerExperience: JSONObject? = null
)
