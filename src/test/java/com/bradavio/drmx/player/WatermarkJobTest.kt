/*
 * Checks that a session requiring a watermark draws one over the video inside the PlayerView
 * overlay, and that the session is refused when no view is bound. Native graphics mode lets the
 * watermark view draw real pixels into a bitmap, so the test can count them. Unbinding the view
 * removes the mark and pauses playback.
 */
package com.bradavio.drmx.player

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** L5: a session watermark is drawn over the video, and refused without a view to draw on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkJobTest : PlayerJobTest() {
    @Test
    fun theSessionWatermarkIsDrawnOverTheVideoWhileTheViewIsBound() {
        // The PlayerView is handed to the player, which puts its watermark in the view's overlay
        // frame layout.
        val view = PlayerView(context)
        val player = newPlayer(view)
        player.open("stub-watermark")
        await("play") { "play" in names() }
        assertTrue(player.hasWatermark)
        val overlay = requireNotNull(view.overlayFrameLayout)
        // Exactly one watermark view must sit among the overlay's children.
        val mark = (0 until overlay.childCount).map(overlay::getChildAt).filterIsInstance<DrmXWatermarkView>().single()
        val text = requireNotNull(mark.configuration).text
        // The text starts with the viewer id and ends with a newline and the content id.
        assertTrue(text, text.startsWith("viewer-") && text.endsWith("\nstub-watermark"))
        // The view is laid out by hand at 640×360 so that drawing has a size, then drawn into a
        // bitmap of the same size.
        mark.layout(0, 0, 640, 360)
        val bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)
        mark.draw(Canvas(bitmap))
        val pixels = IntArray(640 * 360).also { bitmap.getPixels(it, 0, 640, 0, 0, 640, 360) }
        // More than 200 non-transparent pixels shows that text was actually drawn, not just the
        // view added.
        assertTrue(pixels.count { it != 0 } > 200)
        // Unbinding the view takes the overlay away, so watermarked playback pauses.
        player.bindAdView(null)
        assertNull(mark.parent)
        assertFalse(player.media3Player.playWhenReady)
    }

    @Test
    fun aWatermarkedSessionIsRefusedWithoutABoundView() {
        // With no view bound, opening fails with watermark_view_required, no media item is loaded,
        // and the backend session is released exactly once.
        val player = newPlayer()
        player.open("stub-watermark")
        await("error") { errors.isNotEmpty() }
        assertEquals("watermark_view_required", errors.single().code)
        assertNull(player.media3Player.currentMediaItem)
        await("release") { backend.releasedSessions.size == 1 }
    }
}
