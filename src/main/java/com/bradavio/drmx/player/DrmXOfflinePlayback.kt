/*
 * Pairs an offline license with the media item to play and an optional chosen height, which Java
 * callers may omit.
 */
package com.bradavio.drmx.player

import androidx.media3.common.MediaItem

data class DrmXOfflinePlayback @JvmOverloads constructor(
    val license: DrmXOfflineLicenseInfo,
    val mediaItem: MediaItem,
    val selectedHeight: Int? = null
)
