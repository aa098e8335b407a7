/*
 * Describes one watermark layer's text style, timing, grid size and rotation settings.
 */
package com.bradavio.drmx.player

data class DrmXWatermarkLayer(
    val type: String,
    val fontSize: Float,
    val color: Int,
    val opacity: Float,
    val interval: Double,
    val period: Double,
    val rows: Int,
    val columns: Int,
    val angle: Float,
    val randomAngle: Boolean,
)
