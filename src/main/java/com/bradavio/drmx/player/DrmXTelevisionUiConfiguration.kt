/*
 * Holds television player layout settings and checks them once, in init, where require throws
 * IllegalArgumentException for an unknown or repeated control, or for an inset, width or focus
 * scale out of range.
 */
package com.bradavio.drmx.player

data class DrmXTelevisionUiConfiguration(
    /** Primary control IDs: previous, rewind, play, forward, next, playlist, captions, settings, fullscreen, mute. */
    val controlOrder: List<String> = emptyList(),
    val horizontalInsetDp: Int = 40,
    val bottomInsetDp: Int = 28,
    val settingsWidthDp: Int = 360,
    val focusScale: Float = 1.08f,
    val showButtonLabels: Boolean = true,
    val animationsEnabled: Boolean = true,
    val settingsPresentation: DrmXTvSettingsPresentation = DrmXTvSettingsPresentation.Automatic,
) {
    init {
        val controls = setOf(
            "previous", "rewind", "play", "forward", "next", "playlist",
            "captions", "settings", "fullscreen", "mute"
        )
        // An empty order passes; listing "play" twice fails the distinct check, and any ID outside
        // the ten names fails.
        require(controlOrder.size <= controls.size && controlOrder.distinct().size == controlOrder.size && controlOrder.all(controls::contains))
        require(horizontalInsetDp in 16..64 && bottomInsetDp in 8..64 && settingsWidthDp in 300..480)
        // Bounds are inclusive, so 1.0 and 1.2 both pass.
        require(focusScale.isFinite() && focusScale in 1f..1.2f)
    }
}
