/*
 * Turns a JSON watermark configuration into the watermark text and one to three distinct layers. A
 * null or JSON null input gives null, and any other invalid input throws IllegalArgumentException
 * with a generic message that does not name the bad field. toString leaves the text out so that
 * logging the object does not show it.
 */
package com.bradavio.drmx.player

import android.graphics.Color
import org.json.JSONObject

class DrmXWatermark(
    internal val text: String,
    internal val layers: List<DrmXWatermarkLayer>,
) {
    override fun toString(): String = "DrmXWatermark(version=1, layers=${layers.size}, text=[redacted])"

    companion object {
        fun parse(value: Any?): DrmXWatermark? {
            if (value == null || value == JSONObject.NULL) return null
            val root = value as? JSONObject ?: throw IllegalArgumentException("Invalid watermark configuration.")
            // Accepts only a JSON number inside [min, max] and, unless integer is false, only a
            // whole value; a numeric string such as "12" fails the Number cast. Example: opacity
            // 0.5 passes, fontSize 12.5 fails.
            fun number(obj: JSONObject, key: String, min: Double, max: Double, integer: Boolean = true): Double {
                val n = obj.opt(key) as? Number
                val d = n?.toDouble()
                if (d == null || !d.isFinite() || d < min || d > max || (integer && d % 1 != 0.0)) {
                    throw IllegalArgumentException("Invalid watermark configuration.")
                }
                return d
            }
            // Only version 1 is accepted; the value is checked but not kept.
            number(root, "version", 1.0, 1.0)
            val text = root.opt("text") as? String
            // Control characters (except newline) and bidirectional overrides are rejected.
            val invisible = Regex("[\\u0000-\\u0009\\u000b-\\u001f\\u007f-\\u009f\\u202a-\\u202e\\u2066-\\u2069]")
            // Byte length is counted in UTF-8, so a non-ASCII character uses more than one of the
            // 512 bytes; at most two newlines allows at most three lines.
            if (text.isNullOrBlank() || text.toByteArray().size > 512 ||
                text.count { it == '\n' } > 2 || invisible.containsMatchIn(text)
            ) throw IllegalArgumentException("Invalid watermark configuration.")
            val all = root.optJSONArray("layers")
            if (all == null || all.length() !in 1..3) {
                throw IllegalArgumentException("Invalid watermark configuration.")
            }
            // seen.add returns false for a type already used, so a repeated layer type fails
            // validation.
            val seen = mutableSetOf<String>()
            val layers = (0 until all.length()).map { index ->
                val layer = all.getJSONObject(index)
                val type = layer.optString("type")
                if (type !in listOf("random-static", "diagonal", "full-screen") ||
                    !seen.add(type) ||
                    layer.opt("color") !is String ||
                    !Regex("^#[0-9a-fA-F]{6}$").matches(layer.getString("color")) ||
                    layer.opt("speed") !in listOf("slow", "normal", "fast") ||
                    layer.opt("randomAngle") !is Boolean
                ) throw IllegalArgumentException("Invalid watermark layer.")
                DrmXWatermarkLayer(
                    type = type,
                    fontSize = number(layer, "fontSize", 12.0, 64.0).toFloat(),
                    color = Color.parseColor(layer.getString("color")),
                    opacity = number(layer, "opacity", 0.05, 1.0, false).toFloat(),
                    interval = number(layer, "intervalSeconds", 2.0, 60.0),
                    period = when (layer.getString("speed")) {
                        "slow" -> 28.0
                        "fast" -> 9.0
                        else -> 16.0
                    },
                    rows = number(layer, "rows", 1.0, 6.0).toInt(),
                    columns = number(layer, "columns", 1.0, 6.0).toInt(),
                    angle = number(layer, "angle", -75.0, 75.0).toFloat(),
                    randomAngle = layer.getBoolean("randomAngle"),
                )
            }
            return DrmXWatermark(text, layers)
        }
    }
}
