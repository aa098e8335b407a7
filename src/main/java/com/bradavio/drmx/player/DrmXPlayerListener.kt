package com.bradavio.drmx.player

import androidx.media3.common.Tracks

/** Player callbacks; each one does nothing by default. */
interface DrmXPlayerListener {
  /**
   * Gets only the content id; onReady and onPlaying receive DrmXPlaybackInfo.
   */
  fun onAuthorizing(contentId: String) {}

  fun onReady(info: DrmXPlaybackInfo) {}

  fun onPlaying(info: DrmXPlaybackInfo) {}

  fun onTracksChanged(tracks: Tracks) {}

  fun onStopped() {}

  fun onError(error: PlaybackSessionException) {}
}
