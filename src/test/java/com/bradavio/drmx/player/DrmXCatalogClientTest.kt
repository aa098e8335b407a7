/*
 * Loads the catalog from StubBackend through DrmXCatalogClient and checks the parsed items: their
 * count, chapters, transcript cues, poster URL and thumbnail time ranges. It then shows that a
 * non-200 answer fails the load, and that closing the client stops any further callback.
 */
package com.bradavio.drmx.player

import com.bradavio.drmx.stubs.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** L9: the catalog loads with chapters, transcript and presentation. */
@RunWith(RobolectricTestRunner::class)
class DrmXCatalogClientTest {
    private lateinit var backend: StubBackend
    private val client = DrmXCatalogClient()

    @Before fun setUp() { backend = StubBackend.start() }
    @After fun tearDown() { client.close(); backend.close() }

    @Test fun loadsItemsWithChaptersTranscriptAndPresentation() {
        // awaitResult idles the main looper until the callback answers, so the load delivers its
        // result through the main looper.
        val items = awaitResult<List<DrmXPlaylistItem>> { client.load("${backend.root}/api/drmx/catalog", callback = it) }.getOrThrow()
        assertEquals(12, items.size)
        val first = items.first()
        // Chapter and cue start times are milliseconds; here the second entry starts 2_000 ms
        // after the first.
        assertEquals(listOf(DrmXChapter(0, "Opening"), DrmXChapter(2_000, "Chorus")), first.chapters)
        assertEquals(listOf(DrmXTranscriptCue(0, "You are here"), DrmXTranscriptCue(2_000, "Moving in our midst")), first.transcript)
        val previews = "${backend.root}/assets/previews/20260930.1"
        assertEquals("$previews/waymaker/poster.jpg", first.presentation.poster)
        // Only the "4K Test Video" item carries thumbnails; its two tiles cover 0–2_000 and
        // 2_000–4_000 ms.
        assertEquals(listOf(0L to 2_000L, 2_000L to 4_000L),
            items.single { it.title == "4K Test Video" }.presentation.thumbnails.map { it.startMs to it.endMs })

        // A status other than 200 fails the load; after close() no answer arrives.
        assertTrue(awaitResult<List<DrmXPlaylistItem>> { client.load("${backend.root}/api/drmx/missing", callback = it) }.isFailure)
        var answered = false
        client.load("${backend.root}/api/drmx/catalog") { answered = true }
        client.close()
        // The sleep gives the background request time to finish, and idleMainLooper runs any
        // callback already posted, so a false flag shows that close() suppresses delivery rather
        // than just delaying it.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertFalse(answered)
    }
}
