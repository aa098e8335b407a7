/*
 * Groups UI, playback, preference, ad and offline settings for the Android player, plus whether
 * download controls show. catalog keeps every default; singleVideo hides the title, details and
 * playlist buttons and the download controls.
 */
package com.bradavio.drmx.player

/**
 * Android player configuration, with presets for a single video and for a catalog.
 */
data class DrmXPlayerConfiguration(
    val ui: DrmXPlayerUiConfiguration = DrmXPlayerUiConfiguration(),
    val playback: DrmXPlaybackDefaults = DrmXPlaybackDefaults(),
    val preferences: DrmXPlaybackPreferences = DrmXPlaybackPreferences(),
    val ads: DrmXAdsConfiguration = DrmXAdsConfiguration(),
    val downloadControlsVisible: Boolean = true,
    val offline: DrmXOfflineConfiguration = DrmXOfflineConfiguration(),
) {
    companion object {
        @JvmStatic
        fun singleVideo(): DrmXPlayerConfiguration = DrmXPlayerConfiguration(
            ui = DrmXPlayerUiConfiguration(
                showsTitle = false,
                showsDetailsButton = false,
                showsPlaylistButton = false,
            ),
            downloadControlsVisible = false,
        )

        @JvmStatic
        fun catalog(): DrmXPlayerConfiguration = DrmXPlayerConfiguration()
    }
}
