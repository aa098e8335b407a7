package com.bradavio.drmx.player

/**
 * Playback release request: endpoint, HTTP method and the authorization to send.
 */
data class PlaybackReleaseConfiguration(
  val url: String,
  val method: String,
  val authorizationScheme: String,
  val authorization: PlaybackAuthorization
)
