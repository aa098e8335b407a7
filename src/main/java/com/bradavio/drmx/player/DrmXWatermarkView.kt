/*
 * Draws the configured watermark text over the letterboxed video area of a player and redraws
 * about every 40 ms while attached and visible. Assigning configuration restarts the clock and
 * clears cached layouts. onDraw then works out the video rectangle, builds one StaticLayout per
 * layer on demand, and draws one copy per cell: a rows-by-columns grid for full-screen layers, or
 * a single cell otherwise. Positions come from a Random seeded per view, layer, cell and time
 * interval, or from a bouncing time function for diagonal layers.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import androidx.media3.common.Player
import java.security.SecureRandom
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class DrmXWatermarkView(
    context: Context,
    private val player: Player,
) : View(context) {
  /**
   * Fixed for the life of this view, so positions repeat within an interval but differ between
   * views.
   */
  private val seed = SecureRandom().nextLong()
  private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Keyed by layer index; text size depends on video height, so the map is cleared when the height
   * or configuration changes.
   */
  private val layouts = mutableMapOf<Int, StaticLayout>()
  private var cachedHeight = 0f
  /**
   * Time origin for the seconds value in onDraw; resetting it restarts both the intervals and the
   * motion.
   */
  private var epoch = SystemClock.elapsedRealtime()

  var configuration: DrmXWatermark? = null
    set(value) {
      field = value
      epoch = SystemClock.elapsedRealtime()
      layouts.clear()
      invalidate()
    }

  init {
    isClickable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    // Without this a plain View skips onDraw.
    setWillNotDraw(false)
  }

  override fun onDraw(canvas: Canvas) {
    val configuration = configuration ?: return
    if (width <= 0 || height <= 0) return
    val videoSize = player.videoSize
    // For example, 1920x1080 with a pixel ratio of 1 gives 1.78; a zero video size falls back to
    // 16:9.
    val aspectRatio =
        if (videoSize.width > 0 && videoSize.height > 0) {
          videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        } else {
          16f / 9f
        }
    // Area actually covered by the letterboxed video inside the view.
    val videoWidth = min(width.toFloat(), height * aspectRatio)
    val videoHeight = videoWidth / aspectRatio
    if (videoHeight != cachedHeight) {
      layouts.clear()
      cachedHeight = videoHeight
    }
    val left = (width - videoWidth) / 2f
    val top = (height - videoHeight) / 2f
    val density = resources.displayMetrics.density
    // 12dp, capped at 2.5% of the video width.
    val padding = min(12f * density, videoWidth * 0.025f)
    val seconds = (SystemClock.elapsedRealtime() - epoch) / 1_000.0
    configuration.layers.forEachIndexed { layerIndex, layer ->
      val layout =
          layouts.getOrPut(layerIndex) {
            // Font size is given relative to a 720-pixel-high video.
            val selectedPaint = TextPaint(paint).apply {
              // For example, fontSize 24 on 1080-pixel video gives 36px, clamped to between 10dp
              // and 96dp.
              textSize = (layer.fontSize * videoHeight / 720f).coerceIn(10f * density, 96f * density)
              color = layer.color
              // For example, an opacity of 0.5 gives an alpha of 128.
              alpha = (layer.opacity * 255f).roundToInt()
              isFakeBoldText = true
              setShadowLayer(2f * density, 0f, density, 0x99000000.toInt())
            }
            val textWidth =
                ceil(Layout.getDesiredWidth(configuration.text, selectedPaint).toDouble())
                    .toInt()
                    .coerceAtLeast(1)
            StaticLayout.Builder.obtain(
                    configuration.text,
                    0,
                    configuration.text.length,
                    selectedPaint,
                    textWidth,
                )
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .build()
          }
      // Only full-screen layers tile; every other type draws one copy.
      val columns = if (layer.type == "full-screen") layer.columns else 1
      val rows = if (layer.type == "full-screen") layer.rows else 1
      val cellWidth = max(0f, videoWidth - padding * 2f) / columns
      // Cells cover only the top 86% of the video height, minus padding.
      val cellHeight = max(0f, videoHeight * 0.86f - padding * 2f) / rows
      for (index in 0 until rows * columns) {
        // With an interval of 5, floor(seconds/interval) steps at 5s, 10s and so on, so each copy
        // holds its spot for 5 seconds and then jumps.
        val random =
            Random(
                seed +
                    layerIndex * 1_009L +
                    index * 9_176L +
                    floor(seconds / layer.interval).toLong() * 65_537L,
            )
        // These values are drawn for every type, so a random angle is always the third value drawn
        // from this generator.
        val randomX = random.nextDouble()
        val randomY = random.nextDouble()
        val angle =
            when {
              layer.type == "random-static" -> 0f
              layer.type == "full-screen" && layer.randomAngle ->
                  (random.nextDouble() * 120.0 - 60.0).toFloat()
              else -> layer.angle
            }
        val radians = angle * PI / 180.0
        // Bounding box of the rotated text. For example, 200x40 at 30° gives 193.2 wide by 134.6
        // high.
        val rotatedWidth =
            (
                layout.width * abs(cos(radians)) +
                    layout.height * abs(sin(radians))
            ).toFloat()
        val rotatedHeight =
            (
                layout.width * abs(sin(radians)) +
                    layout.height * abs(cos(radians))
            ).toFloat()
        // Shrink the rotated text so it fits inside its cell.
        val scale =
            min(1f, min(cellWidth * 0.94f / max(1f, rotatedWidth), cellHeight * 0.94f / max(1f, rotatedHeight)))
        // The x and y phases differ, and y uses 1.3 times the period, so the path drifts. For
        // example, with period 10 at 5s, x=0.63 and y≈0.655.
        val xFraction = if (layer.type == "diagonal") reflect(seconds / layer.period + 0.13) else randomX
        val yFraction =
            if (layer.type == "diagonal") reflect(seconds / (layer.period * 1.3) + 0.27) else randomY
        // Cell origin, plus a fraction of the free space, plus half the scaled box, keeps the copy
        // inside its cell.
        val centerX =
            left + padding +
                (index % columns) * cellWidth +
                xFraction.toFloat() * max(0f, cellWidth - rotatedWidth * scale) +
                rotatedWidth * scale / 2f
        val centerY =
            top + padding +
                (index / columns) * cellHeight +
                yFraction.toFloat() * max(0f, cellHeight - rotatedHeight * scale) +
                rotatedHeight * scale / 2f
        // Translating, rotating and scaling about the centre, then shifting by half the layout,
        // centres the text; save and restore stop the transforms from reaching the next copy.
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(angle)
        canvas.scale(scale, scale)
        canvas.translate(-layout.width / 2f, -layout.height / 2f)
        layout.draw(canvas)
        canvas.restore()
      }
    }
    // The redraw loop stops while hidden or detached; onWindowVisibilityChanged restarts it.
    if (isAttachedToWindow && windowVisibility == VISIBLE) {
      postInvalidateDelayed(40)
    }
  }

  // Bounces the value back and forth between 0 and 1.
  private fun reflect(value: Double): Double {
    val position = value % 2.0
    return if (position <= 1.0) position else 2.0 - position
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility == VISIBLE) invalidate()
  }
}
