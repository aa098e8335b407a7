package com.bradavio.drmx.player

/**
 * App-provided playback defaults.
 */
data class DrmXPlaybackDefaults(
    val autoplay: Boolean = false,
    val autoNext: Boolean = false,
    val repeat: String = "off",
    val shuffle: Boolean = false,
    val rate: Float = 1f,
    val muted: Boolean = false,
    /** Language tag, such as "en" or "fr-FR". */
    val audioLanguage: String? = "en",
    /** Language tag. */
    val subtitleLanguage: String? = null,
    /** Preferred video height in pixels (1..4320). */
    val qualityHeight: Int? = null
) {
    init {
        require(repeat in listOf("off", "all", "one"))
        // Rate must exactly match a listed step, so 1.1f throws IllegalArgumentException.
        require(rate in rates)
        require(qualityHeight == null || qualityHeight in 1..4320)
        // Null tags are skipped; "fr-FR" passes, while "fr_FR" or an empty tag throws.
        require(
            listOfNotNull(audioLanguage, subtitleLanguage)
                .all { tag -> tag.matches(Regex("[A-Za-z0-9-]{1,64}")) }
        )
    }

    internal companion object {
        /** The playback rate steps; the player view's speed menu offers the same. */
        val rates = listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
    }
}
