/*
 * Holds caption look settings. init limits the font family, scale, opacities and edge style to
 * fixed sets. fromJson rejects unknown keys, fills absent keys with defaults, and reads numbers
 * through readInt and colors through readColor. Any bad value throws IllegalArgumentException.
 */
package com.bradavio.drmx.player

import android.graphics.Color
import org.json.JSONObject

/**
 * Colors are ARGB ints. Opacities are separate percentages, so a color's own alpha is not what
 * sets its opacity.
 */
data class DrmXCaptionStyle(
    val fontFamily: String = "sans-serif",
    val fontScale: Int = 100,
    val fontColor: Int = 0xFFFFFFFF.toInt(),
    val fontOpacity: Int = 100,
    val backgroundColor: Int = 0xFF000000.toInt(),
    val backgroundOpacity: Int = 75,
    val windowColor: Int = 0xFF000000.toInt(),
    val windowOpacity: Int = 0,
    val edgeStyle: String = "outline"
) {
    init {
        require(fontFamily in listOf("sans-serif", "serif", "monospace"))
        // The scale is a percentage in steps of 25 from 50 to 200, so 110 fails.
        require(fontScale in listOf(50, 75, 100, 125, 150, 175, 200))
        require(fontOpacity in listOf(25, 50, 75, 100))
        require(backgroundOpacity in listOf(0, 25, 50, 75, 100) && windowOpacity in listOf(0, 25, 50, 75, 100))
        require(edgeStyle in listOf("none", "outline", "shadow"))
    }

    companion object {
        @JvmStatic fun fromJson(value: JSONObject): DrmXCaptionStyle {
            val allowed = setOf(
                "fontFamily", "fontScale", "fontColor", "fontOpacity",
                "backgroundColor", "backgroundOpacity", "windowColor", "windowOpacity", "edgeStyle"
            )
            // A misspelled key such as "fontSize" throws here rather than being silently ignored.
            require(value.keys().asSequence().all { it in allowed })
            return DrmXCaptionStyle(
                fontFamily = value.optString("fontFamily", "sans-serif"),
                fontScale = value.readInt("fontScale", 100),
                fontColor = value.readColor("fontColor", 0xFFFFFFFF.toInt()),
                fontOpacity = value.readInt("fontOpacity", 100),
                backgroundColor = value.readColor("backgroundColor", 0xFF000000.toInt()),
                backgroundOpacity = value.readInt("backgroundOpacity", 75),
                windowColor = value.readColor("windowColor", 0xFF000000.toInt()),
                windowOpacity = value.readInt("windowOpacity", 0),
                edgeStyle = value.optString("edgeStyle", "outline")
            )
        }
        private fun JSONObject.readInt(key: String, fallback: Int): Int {
            if (!has(key)) return fallback
            val raw = get(key)
            // Only whole numbers pass. 75 and 75.0 are accepted, while 75.5 fails because 75.5 ≠
            // 75.0, and 1e10 fails because toInt clamps it to Int.MAX_VALUE. A string such as "75"
            // fails because it is not a Number.
            require(raw is Number && raw.toDouble().isFinite() && raw.toDouble() == raw.toInt().toDouble())
            return raw.toInt()
        }
        private fun JSONObject.readColor(key: String, fallback: Int): Int {
            if (!has(key)) return fallback
            val color = getString(key)
            // The whole string must be "#" followed by six hex digits. parseColor then adds alpha
            // 0xFF, so "#FF0000" becomes 0xFFFF0000.
            require(color.matches(Regex("#[0-9a-fA-F]{6}")))
            return Color.parseColor(color)
        }
    }
}
