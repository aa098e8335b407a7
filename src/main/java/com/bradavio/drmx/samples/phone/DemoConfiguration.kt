package com.bradavio.drmx.samples.phone

import com.bradavio.drmx.player.DrmXPlaylistItem
import com.bradavio.drmx.player.DrmXPresentation

/**
 * Fixed content identifiers and endpoints used by the sample.
 */
object DemoConfiguration {
  const val title = "WayMaker"
  const val contentId = "waymaker4k-smart-vbr-6s-20260828"
  /** Backend site root: system property drmx.sample.siteRoot when set, read on every use. */
  val siteRoot: String get() = System.getProperty("drmx.sample.siteRoot") ?: "https://developer.mediavault.example/php-sample"
  val sessionEndpoint get() = "$siteRoot/api/drmx/playback-session"
  val diagnosticsEndpoint get() = "$siteRoot/api/drmx/diagnostics"
  /** Demonstration login endpoint. */
  val loginEndpoint get() = "$siteRoot/demo/sign-in"

  /**
   * Entries appear in this order. The first reuses contentId and title, and entries with a null
   * poster have no preview image.
   */
  val playlist: List<DrmXPlaylistItem> get() = listOf(
    DrmXPlaylistItem(
      contentId = contentId,
      title = title,
      presentation = previewPresentation(previewVersion, "waymaker")
    ),
    DrmXPlaylistItem(
      contentId = "video-Goodness-of-God-3",
      title = "Goodness of God",
      presentation = previewPresentation(previewVersion, "goodness-of-god")
    ),
    DrmXPlaylistItem(
      contentId = "video-FreshOil-2",
      title = "Fresh Oil",
      presentation = previewPresentation(previewVersion, "fresh-oil")
    ),
    DrmXPlaylistItem(
      contentId = "video-4K_1_Thetestdata-1",
      title = "4K Test Video",
      presentation = previewPresentation(previewVersion, "4k-test")
    ),
    DrmXPlaylistItem(
      contentId = "cmaf-multikey-4k-audio-fixed-20261021",
      title = "CMAF Multi-Key - 4K Full Chinese Audio",
      presentation = DrmXPresentation(poster = null)
    ),
    DrmXPlaylistItem(
      contentId = "audio-mp3-1-bradavio-20261007",
      title = "咒诅祂受 祝福我享",
      presentation = DrmXPresentation(poster = null)
    ),
    DrmXPlaylistItem(
      contentId = "audio-mp3-2-bradavio-20261007",
      title = "我要耶稣",
      presentation = DrmXPresentation(poster = null)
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
    poster = "$siteRoot/assets/previews/$version/$id/poster.jpg"
  )
}
