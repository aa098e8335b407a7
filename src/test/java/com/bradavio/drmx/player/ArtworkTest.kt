/*
 * Checks that preview images are fetched into DrmXPresentationCache and then shown by
 * DrmXPlaylistPanel. A StubBackend serves the assets and records each request, so the test can
 * count fetches. Prefetch reports through a callback, and idleMainUntil runs the main looper until
 * that callback or a bitmap appears. The panel check walks the rendered view tree to reach each
 * row's poster ImageView.
 */
package com.bradavio.drmx.player

import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import com.bradavio.drmx.stubs.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** L10: preview artwork is prefetched into the disk cache and shown as the playlist panel's posters. */
@RunWith(RobolectricTestRunner::class)
class ArtworkTest {
    private lateinit var backend: StubBackend
    private val context = RuntimeEnvironment.getApplication()

    @Before fun setUp() { backend = StubBackend.start() }
    @After fun tearDown() { backend.close() }

    @Test fun prefetchFillsTheCacheAndPanelRowsShowPosters() {
        // Base path on the backend under which the test's poster and thumbnail files are looked
        // up.
        val previews = "${backend.root}/assets/previews/20260930.1"
        val presentation = DrmXPresentation("$previews/4k-test/poster.jpg", listOf(
            DrmXThumbnailCue(0, 2_000, "$previews/4k-test/thumbnail-0.jpg"),
            DrmXThumbnailCue(2_000, 4_000, "$previews/unknown/thumbnail-2.jpg"),
        ))
        val cache = DrmXPresentationCache(context)
        // Runs one prefetch and waits on the main looper until the callback delivers the
        // (available, total) pair.
        fun prefetch(): Pair<Int, Int> {
            var counts: Pair<Int, Int>? = null
            cache.prefetch(presentation) { available, total -> counts = available to total }
            idleMainUntil { counts != null }
            return counts!!
        }
        // Three URLs are asked for. The poster and the first thumbnail exist, but the "unknown"
        // thumbnail does not, hence 2 of 3.
        assertEquals(2 to 3, prefetch())
        val images = { backend.requests.count { "/assets/" in it } }
        assertEquals(3, images())
        // Cached images are not fetched again; the missing one is asked for once more.
        assertEquals(2 to 3, prefetch())
        // The second run adds one request, only for the missing image, bringing the count from 3
        // to 4.
        assertEquals(4, images())

        val view = DrmXPlayerView(context)
        view.setPlaylist(listOf(
            DrmXPlaylistItem("a", "With poster", presentation = DrmXPresentation("$previews/waymaker/poster.jpg")),
            DrmXPlaylistItem("b", "Without poster"),
        ))
        val panel = DrmXPlaylistPanel(context)
        panel.render(view)
        // The panel's only ScrollView holds one container of rows, and each row's first child is
        // its poster ImageView.
        val rows = (0 until panel.childCount).map(panel::getChildAt).filterIsInstance<ScrollView>().single().getChildAt(0) as ViewGroup
        fun poster(row: Int) = (rows.getChildAt(row) as ViewGroup).getChildAt(0) as ImageView
        idleMainUntil { poster(0).drawable is BitmapDrawable }
        // The poster is decoded as a bitmap 160 pixels wide and is center-cropped.
        assertEquals(160, (poster(0).drawable as BitmapDrawable).bitmap.width)
        assertEquals(ImageView.ScaleType.CENTER_CROP, poster(0).scaleType)
        // An item with no presentation shows a ControlIcon drawable instead of a bitmap.
        assertTrue(poster(1).drawable is ControlIcon)
    }
}
