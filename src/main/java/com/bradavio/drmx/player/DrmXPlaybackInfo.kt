package com.bradavio.drmx.player

/**
 * Playback session metadata.
 */
data class DrmXPlaybackInfo(
    val sessionId: String,
    val contentId: String,
    val drmSystem: String,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val widevineSecurityLevel: String?,
    val playbackMode: String = "streaming",
    val presentation: DrmXPresentation = DrmXPresentation(),
)
