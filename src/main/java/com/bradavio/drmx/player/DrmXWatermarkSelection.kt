/*
 * Lists the watermark modes, each pairing a wire identifier with a display label; the single-mode
 * identifiers match the layer types that DrmXWatermarkView checks.
 */
package com.bradavio.drmx.player

enum class DrmXWatermarkSelection(
    val wireId: String,
    val label: String,
) {
    Off("off", "Off"),
    Random("random-static", "Random position"),
    Diagonal("diagonal", "Moving diagonal"),
    Grid("full-screen", "Full-screen grid"),
    RandomDiagonal("random-diagonal", "Random + diagonal"),
    RandomGrid("random-full-screen", "Random + grid"),
    DiagonalGrid("diagonal-full-screen", "Diagonal + grid"),
    All("all", "All three"),
}
