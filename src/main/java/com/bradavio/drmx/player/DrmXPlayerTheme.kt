/*
 * Holds a player colour scheme as packed ARGB ints, with three preset schemes available from the
 * companion object.
 */
package com.bradavio.drmx.player

data class DrmXPlayerTheme(
    val background: Int,
    val panel: Int,
    val text: Int,
    val secondaryText: Int,
    val accent: Int
) {
    /**
     * Forces the alpha byte of panel to 0xFF and keeps its RGB bits, so a translucent 0x80202020
     * becomes 0xFF202020.
     */
    val opaquePanel: Int
        get() = panel or 0xFF000000.toInt()

    /**
     * Every preset panel already has alpha 0xFF, so opaquePanel equals panel for all three.
     */
    companion object {
        val midnight = DrmXPlayerTheme(
            background = 0xFF080D18.toInt(),
            panel = 0xFF202020.toInt(),
            text = 0xFFFFFFFF.toInt(),
            secondaryText = 0xFFB9C5DA.toInt(),
            accent = 0xFF7294FF.toInt()
        )

        val light = DrmXPlayerTheme(
            background = 0xFFF5F7FC.toInt(),
            panel = 0xFFFFFFFF.toInt(),
            text = 0xFF15213A.toInt(),
            secondaryText = 0xFF485874.toInt(),
            accent = 0xFF335BC8.toInt()
        )

        val graphite = DrmXPlayerTheme(
            background = 0xFF141414.toInt(),
            panel = 0xFF252525.toInt(),
            text = 0xFFFFFFFF.toInt(),
            secondaryText = 0xFFCCCCCC.toInt(),
            accent = 0xFF92B1FF.toInt()
        )
    }
}
