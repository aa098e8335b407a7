package com.bradavio.drmx.samples.phone

import com.bradavio.drmx.player.DrmXPlaylistItem
import com.bradavio.drmx.player.DrmXPresentation

/**
 * Fixed content identifiers and endpoints used by the sample.
 */
object DemoConfiguration {
  const val title = "WayMaker"
  const val contentId = "waymaker4k-smart-vbr-6s-20260828"
  const val sessionEndpoint = "https://developer.mediavault.example/php-sample/api/drmx/playback-session"
  /** Fixed demonstration login endpoint. */
  const val loginEndpoint = "https://developer.mediavault.example/php-sample/demo/sign-in"

  /**
   * Entries appear in this order. The first reuses contentId and title, and entries with a null
   * posterUrl have no preview image.
   */
  val playlist: List<DrmXPlaylistItem> = listOf(
    DrmXPlaylistItem(
      id = contentId,
      title = title,
      presentation = previewPresentation(previewVersion, "waymaker")
    ),
    DrmXPlaylistItem(
      id = "video-Goodness-of-God-3",
      title = "Goodness of God",
      presentation = previewPresentation(previewVersion, "goodness-of-god")
    ),
    DrmXPlaylistItem(
      id = "video-FreshOil-2",
      title = "Fresh Oil",
      presentation = previewPresentation(previewVersion, "fresh-oil")
    ),
    DrmXPlaylistItem(
      id = "video-4K_1_Thetestdata-1",
      title = "4K Test Video",
      presentation = previewPresentation(previewVersion, "4k-test")
    ),
    DrmXPlaylistItem(
      id = "cmaf-multikey-4k-audio-fixed-20261021",
      title = "CMAF Multi-Key - 4K Full Chinese Audio",
      presentation = DrmXPresentation(posterUrl = null)
    ),
    DrmXPlaylistItem(
      id = "audio-mp3-1-bradavio-20261007",
      title = "咒诅祂受 祝福我享",
      presentation = DrmXPresentation(posterUrl = null)
    ),
    DrmXPlaylistItem(
      id = "audio-mp3-2-bradavio-20261007",
      title = "我要耶稣",
      presentation = DrmXPresentation(posterUrl = null)
    )
  )

  /**
   * As a const this is a compile-time constant, so playlist can use it even though it is declared
   * later.
   */
  private const val previewVersion = "20260930.1"

  /**
   * Example: previewPresentation(v, "4k-test") gives .../assets/previews/v/4k-test/poster.jpg.
   */
  private fun previewPresentation(version: String, id: String) = DrmXPresentation(
    posterUrl = "https://developer.mediavault.example/php-sample/assets/previews/$version/$id/poster.jpg"
  )
}
