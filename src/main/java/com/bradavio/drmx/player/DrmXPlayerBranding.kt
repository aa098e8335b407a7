package com.bradavio.drmx.player

/** Player branding settings. */
data class DrmXPlayerBranding(
  val canCustomize: Boolean = false,
  val mode: String = "default",
  val logoUrl: String? = null,
  val label: String = "DRM-X 6.0",
)
