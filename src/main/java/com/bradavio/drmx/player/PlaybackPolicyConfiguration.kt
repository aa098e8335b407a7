package com.bradavio.drmx.player

/**
 * Client-side playback policy: the maximum video height and the allowed track types.
 */
data class PlaybackPolicyConfiguration(
  val maximumHeight: Int,
  val allowedTrackTypes: List<String>
)
