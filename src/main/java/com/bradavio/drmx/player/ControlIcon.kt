/*
 * Draws a named media-control glyph into any bounds by scaling a fixed 24 by 24 unit design to the
 * smaller side of the bounds and centering it. The kind string given at construction picks a
 * branch in draw. That branch builds lines, arcs, circles and text on one shared Paint, and
 * strokePath turns coordinate pairs into an open polyline. Alpha and color filter changes write to
 * that same Paint and request a redraw. A kind with no matching branch draws nothing.
 */
package com.bradavio.drmx.player

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * tint sets the paint colour, and seconds is shown only by the back and forward glyphs.
 */
class ControlIcon(
    private val kind: String,
    private val tint: Int = Color.WHITE,
    private val seconds: Int = 10
) : Drawable() {
    /**
     * Stroke width and the round caps and joins are in 24-unit design space, so they grow with the
     * canvas scale.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint
        strokeWidth = 1.9f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // Example: bounds of 48 by 32 give a size of 32 and a scale of 32/24, about 1.33. The
        // translate then shifts x by (48 - 32)/2 = 8 and y by 0, which centers the square.
        val size = minOf(bounds.width(), bounds.height()).toFloat()
        val scale = size / 24f
        // The save here and the restore at the end keep the translate and scale from leaking into
        // whatever draws on the canvas next.
        canvas.save()
        canvas.translate(bounds.left + (bounds.width() - size) / 2f, bounds.top + (bounds.height() - size) / 2f)
        canvas.scale(scale, scale)
        // Style is reset to stroke on every draw because several branches switch the shared Paint
        // to fill, and that setting would otherwise carry into the next draw.
        paint.style = Paint.Style.STROKE
        when (kind) {
            "play" -> { paint.style = Paint.Style.FILL; strokePath(canvas, 7f, 4f, 20f, 12f, 7f, 20f, 7f, 4f) }
            "pause" -> { paint.style = Paint.Style.FILL; canvas.drawRoundRect(5f, 4f, 9f, 20f, 1f, 1f, paint); canvas.drawRoundRect(15f, 4f, 19f, 20f, 1f, 1f, paint) }
            "previous" -> { strokePath(canvas, 5f, 5f, 5f, 19f); strokePath(canvas, 19f, 5f, 8f, 12f, 19f, 19f, 19f, 5f) }
            "next" -> { strokePath(canvas, 19f, 5f, 19f, 19f); strokePath(canvas, 5f, 5f, 16f, 12f, 5f, 19f, 5f, 5f) }
            "volume", "muted" -> {
                strokePath(canvas, 3f, 9f, 7f, 9f, 12f, 5f, 12f, 19f, 7f, 15f, 3f, 15f, 3f, 9f)
                if (kind == "muted") { strokePath(canvas, 17f, 9f, 22f, 15f); strokePath(canvas, 17f, 15f, 22f, 9f) }
                else { canvas.drawArc(9f, 5f, 22f, 19f, -55f, 110f, false, paint); canvas.drawArc(11f, 8f, 18f, 16f, -55f, 110f, false, paint) }
            }
            "settings" -> {
                canvas.drawCircle(12f, 12f, 7f, paint); canvas.drawCircle(12f, 12f, 2.7f, paint)
                // Draws eight ticks at 0, 45 and so on up to 315 degrees. Each tick is the same
                // short line at the top, rotated about the center inside its own save and restore.
                for (degree in 0 until 360 step 45) { canvas.save(); canvas.rotate(degree.toFloat(), 12f, 12f); canvas.drawLine(12f, 2f, 12f, 5f, paint); canvas.restore() }
            }
            "fullscreen" -> {
                strokePath(canvas, 9f, 3f, 3f, 3f, 3f, 9f); strokePath(canvas, 15f, 3f, 21f, 3f, 21f, 9f)
                strokePath(canvas, 3f, 15f, 3f, 21f, 9f, 21f); strokePath(canvas, 15f, 21f, 21f, 21f, 21f, 15f)
            }
            "back" -> {
                canvas.drawArc(3f, 3f, 21f, 21f, -55f, 285f, false, paint)
                strokePath(canvas, 4f, 2f, 4f, 8f, 10f, 8f)
                paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER; paint.typeface = Typeface.DEFAULT_BOLD
                // Three-digit values get smaller text so they fit inside the arc: 10 draws at 8
                // units and 120 at 6.
                paint.textSize = if (seconds >= 100) 6f else 8f
                canvas.drawText(seconds.toString(), 12f, 15.5f, paint)
            }
            "forward" -> {
                // A negative start and a negative sweep mirror the back arc, so the circle runs
                // the other way.
                canvas.drawArc(3f, 3f, 21f, 21f, -125f, -285f, false, paint)
                strokePath(canvas, 20f, 2f, 20f, 8f, 14f, 8f)
                paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER; paint.typeface = Typeface.DEFAULT_BOLD
                paint.textSize = if (seconds >= 100) 6f else 8f
                canvas.drawText(seconds.toString(), 12f, 15.5f, paint)
            }
            "repeat", "repeat-one" -> {
                strokePath(canvas, 4f, 11f, 4f, 5f, 21f, 5f, 18f, 2f); strokePath(canvas, 18f, 8f, 21f, 5f)
                strokePath(canvas, 20f, 13f, 20f, 19f, 3f, 19f, 6f, 22f); strokePath(canvas, 6f, 16f, 3f, 19f)
                if (kind == "repeat-one") { paint.style = Paint.Style.FILL; paint.textSize = 9f; paint.textAlign = Paint.Align.CENTER; canvas.drawText("1", 12f, 15f, paint) }
            }
            "shuffle" -> { strokePath(canvas, 3f, 5f, 6f, 5f, 18f, 19f, 22f, 19f); strokePath(canvas, 3f, 19f, 6f, 19f, 18f, 5f, 22f, 5f); strokePath(canvas, 19f, 2f, 22f, 5f, 19f, 8f); strokePath(canvas, 19f, 16f, 22f, 19f, 19f, 22f) }
            "speed" -> { canvas.drawArc(3f, 3f, 21f, 21f, -70f, 310f, false, paint); strokePath(canvas, 19f, 2f, 21f, 7f, 16f, 7f); strokePath(canvas, 10f, 8f, 16f, 12f, 10f, 16f, 10f, 8f) }
            "cc" -> { canvas.drawRoundRect(2f, 4f, 22f, 20f, 2f, 2f, paint); paint.style = Paint.Style.FILL; paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = 10f; paint.textAlign = Paint.Align.CENTER; canvas.drawText("CC", 12f, 15.5f, paint) }
            "info" -> { canvas.drawCircle(12f, 12f, 9f, paint); strokePath(canvas, 12f, 11f, 12f, 17f); paint.style = Paint.Style.FILL; canvas.drawCircle(12f, 7f, 1f, paint) }
            "quality" -> { canvas.drawRoundRect(2f, 4f, 22f, 20f, 2f, 2f, paint); paint.style = Paint.Style.FILL; paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = 9f; paint.textAlign = Paint.Align.CENTER; canvas.drawText("HD", 12f, 15.5f, paint) }
            "more" -> { paint.style = Paint.Style.FILL; listOf(5f, 12f, 19f).forEach { canvas.drawCircle(it, 12f, 1.6f, paint) } }
            "queue" -> { strokePath(canvas, 3f, 5f, 18f, 5f); strokePath(canvas, 3f, 11f, 13f, 11f); strokePath(canvas, 3f, 17f, 10f, 17f); strokePath(canvas, 17f, 11f, 23f, 15f, 17f, 19f, 17f, 11f) }
            "reorder" -> { strokePath(canvas, 4f, 6f, 20f, 6f); strokePath(canvas, 4f, 12f, 20f, 12f); strokePath(canvas, 4f, 18f, 20f, 18f) }
            "exit" -> { strokePath(canvas, 3f, 9f, 9f, 9f, 9f, 3f); strokePath(canvas, 15f, 3f, 15f, 9f, 21f, 9f); strokePath(canvas, 3f, 15f, 9f, 15f, 9f, 21f); strokePath(canvas, 15f, 21f, 15f, 15f, 21f, 15f) }
            "close" -> { strokePath(canvas, 6f, 6f, 18f, 18f); strokePath(canvas, 18f, 6f, 6f, 18f) }
            "clock" -> { canvas.drawCircle(12f, 12f, 9f, paint); strokePath(canvas, 12f, 6f, 12f, 12f, 16f, 14f) }
            "arrow" -> strokePath(canvas, 15f, 4f, 7f, 12f, 15f, 20f)
        }
        canvas.restore()
    }

    private fun strokePath(canvas: Canvas, vararg values: Float) {
        // Values are x, y pairs: the first pair is the moveTo and each later pair a lineTo, so an
        // even count of at least two is required. Example: 7,4 20,12 7,20 7,4 traces the play
        // triangle and returns to its start.
        val path = Path().apply { moveTo(values[0], values[1]); for (i in 2 until values.size step 2) lineTo(values[i], values[i + 1]) }
        canvas.drawPath(path, paint)
    }

    /**
     * invalidateSelf asks the callback holding this drawable to redraw with the new paint.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    /**
     * Reported as translucent because the glyphs cover only part of the bounds.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
