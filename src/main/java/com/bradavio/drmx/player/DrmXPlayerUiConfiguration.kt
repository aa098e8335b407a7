/*
 * Holds the player UI settings as an immutable data class whose constructor rejects out-of-range
 * values, and answers lookups for label text and for which controls and menu items are shown.
 */
package com.bradavio.drmx.player

/**
 * Configuration of the whole player UI; construction checks the range of each field.
 */
data class DrmXPlayerUiConfiguration(
    val style: DrmXPlayerStyle = DrmXPlayerStyle.Universal,
    val theme: DrmXPlayerTheme = DrmXPlayerTheme.midnight,
    val playlistVisible: Boolean = true,
    val navigationVisible: Boolean = true,
    val allowShuffle: Boolean = true,
    val allowReordering: Boolean = true,
    val controlsVisible: Boolean = true,
    val showsTitle: Boolean = true,
    val showsDetailsButton: Boolean = true,
    val showsPlaylistButton: Boolean = true,
    val menuOpacity: Float = 1f,
    val captionStyle: DrmXCaptionStyle? = null,
    val fullscreenOnPlay: Boolean = true,
    val hiddenControls: Set<String> = emptySet(),
    val hiddenMenuItems: Set<String> = emptySet(),
    val seekStepSeconds: Int = 10,
    val controlsHideDelaySeconds: Int = 5,
    val nextCountdownSeconds: Int = 0,
    val labelOverrides: Map<String, String> = emptyMap(),
    val customActions: List<DrmXPlayerAction> = emptyList(),
    val television: DrmXTelevisionUiConfiguration = DrmXTelevisionUiConfiguration(),
    val textScale: Float = 1f
) {
    /**
     * Each require throws IllegalArgumentException, so copy() with a bad value fails too; for
     * example textScale 1.6f or seekStepSeconds 0 is rejected.
     */
    init {
        require(textScale in 0.8f..1.5f)
        require(menuOpacity in 0.5f..1f)
        require(seekStepSeconds in 1..120)
        require(controlsHideDelaySeconds in 0..60)
        require(nextCountdownSeconds in 0..30)
        // At most 500 overrides, each key up to 200 characters and each value up to 500.
        require(labelOverrides.size <= 500 && labelOverrides.all { (key, value) -> key.length <= 200 && value.length <= 500 })
        // Allows up to 20 actions with unique ids; two actions with the same id leave one distinct
        // id, so 1 differs from 2 and construction fails.
        require(customActions.size <= 20 && customActions.map { it.id }.distinct().size == customActions.size)
    }

    /**
     * The fallback text is also the lookup key; with no override it comes back unchanged.
     */
    fun label(fallback: String): String = labelOverrides[fallback] ?: fallback
    /**
     * With controlsVisible false every id is hidden, whatever hiddenControls holds.
     */
    fun showsControl(id: String): Boolean = controlsVisible && id !in hiddenControls
    /**
     * Unlike showsControl, this ignores controlsVisible.
     */
    fun showsMenuItem(id: String): Boolean = id !in hiddenMenuItems
}
