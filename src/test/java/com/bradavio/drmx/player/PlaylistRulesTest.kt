/*
 * Exercises DrmXPlaylist directly, without Android, through small builders for items and
 * playlists. The tests cover construction limits and start clamping, next under each repeat mode,
 * and previous through history and then list order. They also cover shuffle,
 * replace/remove/insert/add/clear, and reorder, move and presentation updates. In each of these,
 * selection and history follow an item's contentId rather than its index.
 */
package com.bradavio.drmx.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of DrmXPlaylist: validation, navigation with history, shuffle, replace and reorder. */
class PlaylistRulesTest {
    /**
     * Items default to type "vod", and each title is derived from its id.
     */
    private fun item(id: String, type: String = "vod") = DrmXPlaylistItem(id, "Title $id", type)
    private fun playlist(vararg ids: String, start: Int = 0) = DrmXPlaylist(ids.map { item(it) }, start)
    private fun DrmXPlaylist.ids() = items.map { it.contentId }

    @Test
    fun constructionValidatesItemsAndClampsTheStart() {
        // Each list breaks exactly one rule: 501 items, a duplicate id, a blank id, a
        // 201-character id, a blank title, the type "clip", a chapter with -1, and a transcript
        // cue with -1.
        listOf(
            List(501) { item("id$it") },
            listOf(item("a"), item("a")),
            listOf(item(" ")),
            listOf(item("x".repeat(201))),
            listOf(DrmXPlaylistItem("a", " ")),
            listOf(item("a", "clip")),
            listOf(DrmXPlaylistItem("a", "t", chapters = listOf(DrmXChapter(-1, "c")))),
            listOf(DrmXPlaylistItem("a", "t", transcript = listOf(DrmXTranscriptCue(-1, "c")))),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { DrmXPlaylist(it) } }
        // This sits on the accepted edges: exactly 500 items, each id exactly 200 characters (197
        // plus three zero-padded digits), with type "live".
        assertEquals(500, DrmXPlaylist(List(500) { item("x".repeat(197) + "$it".padStart(3, '0'), "live") }).items.size)
        // The start index is clamped into range. Seven on three items becomes the last index, 2,
        // and -3 becomes 0.
        assertEquals(2, playlist("a", "b", "c", start = 7).index)
        assertEquals(0, playlist("a", "b", start = -3).index)
        assertNull(DrmXPlaylist(emptyList()).next())
        // repeat only accepts known mode names. "shuffle" is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { playlist("a").repeat = "shuffle" }
    }

    @Test
    fun nextFollowsRepeatModes() {
        val list = playlist("a", "b", "c")
        // The default repeat mode is off. From index 0, next gives 1, and at the last index next
        // gives null whether or not playback ended.
        assertEquals(1, list.next())
        list.select(2)
        assertNull(list.next())
        assertNull(list.next(ended = true))
        list.repeat = "all"
        // Under "all", next from the last index wraps to 0.
        assertEquals(0, list.next())
        list.repeat = "one"
        // Under "one", an ended item replays itself (2), but a manual next at the end still gives
        // null.
        assertEquals(2, list.next(ended = true))
        assertNull(list.next())
    }

    @Test
    fun previousWalksHistoryThenOrderWithoutBouncingBack() {
        val list = playlist("a", "b", "c", "d")
        assertFalse(list.hasPrevious())
        assertNull(list.previous())
        list.select(3)
        list.select(1)
        // History is walked first. After selecting 3 and then 1, previous gives 3, then 0 (the
        // starting item), and after that nothing remains.
        assertEquals(3, list.previous()!!.also(list::select))
        assertEquals(0, list.previous()!!.also(list::select))
        assertFalse(list.hasPrevious())
        list.repeat = "all"
        assertTrue(list.hasPrevious())
        // Once history is used up, repeat "all" lets previous wrap from index 0 to the last index,
        // 3.
        assertEquals(3, list.previous())

        // Previous from the end of the order keeps walking back: 2 -> 1 -> 0.
        val fresh = playlist("a", "b", "c", start = 2)
        assertEquals(1, fresh.previous()!!.also(fresh::select))
        assertEquals(0, fresh.previous()!!.also(fresh::select))
        assertNull(fresh.previous())
    }

    @Test
    fun shuffleStartsAtTheSelectionAndVisitsEveryItemOnce() {
        // Shuffle starts from the selected index 2. Following next until it returns null visits
        // all five indexes once, and items keeps its original order.
        val list = playlist("a", "b", "c", "d", "e", start = 2)
        list.setShuffle(true)
        val visited = mutableListOf(list.index)
        generateSequence { list.next()?.also(list::select) }.forEach { visited += it }
        assertEquals(listOf(0, 1, 2, 3, 4), visited.sorted())
        assertEquals(2, visited.first())
        assertEquals(listOf("a", "b", "c", "d", "e"), list.ids())
        list.setShuffle(false)
        list.select(1)
        // Turning shuffle off brings back list order, so next from 1 is 2.
        assertEquals(2, list.next())
    }

    @Test
    fun replaceKeepsSelectionAndHistoryByContentId() {
        val list = playlist("a", "b", "c")
        list.select(1)
        list.select(2)
        // The replacement moves every old id. c, the selected item, is now at 0, b is at 2 and a
        // is at 3.
        list.replace(listOf(item("c"), item("x"), item("b"), item("a")))
        assertEquals("c", list.selectedItem?.contentId)
        // History is remapped by id, so walking back gives b's new index 2 and then a's new index
        // 3.
        assertEquals(2, list.previous())
        assertEquals(3, list.previous())

        assertThrows(IllegalArgumentException::class.java) { list.replace(listOf(item("q"), item("q"))) }
        // A refused replace leaves the items exactly as they were.
        assertEquals(listOf("c", "x", "b", "a"), list.ids())

        list.select(3)
        assertTrue(list.remove("a"))
        assertFalse(list.remove("a"))
        // Removing the selected a leaves b, the new last item, selected at index 2. A second
        // remove of a returns false.
        assertEquals(2, list.index)
        list.insert(0, item("n"))
        list.add(item("z"))
        assertEquals(listOf("n", "c", "x", "b", "z"), list.ids())
        // insert at 0 and add at the end keep b selected by id, even though its index moves.
        assertEquals("b", list.selectedItem?.contentId)
        // The list holds five items here, so position 9 is out of range.
        assertThrows(IllegalArgumentException::class.java) { list.insert(9, item("y")) }
        list.clear()
        assertNull(list.selectedItem)
        assertNull(list.next())
    }

    @Test
    fun reorderAndMoveFollowIdentity() {
        val list = playlist("a", "b", "c", start = 1)
        // reorder refuses a list with the same order, with a duplicate, or with a missing id, and
        // then returns false.
        assertFalse(list.reorder(listOf("a", "b", "c")))
        assertFalse(list.reorder(listOf("a", "b", "b")))
        assertFalse(list.reorder(listOf("a", "b")))
        list.select(2)
        assertTrue(list.reorder(listOf("c", "a", "b")))
        // c stays selected after the reorder, and the history entry for b maps to b's new index 2.
        assertEquals("c", list.selectedItem?.contentId)
        assertEquals(2, list.previous())

        list.setShuffle(true)
        assertFalse(list.move(1, 1))
        assertFalse(list.move(0, 3))
        // Moving to the same index or past the end returns false. Moving 0 to 2 turns c,a,b into
        // a,b,c.
        assertTrue(list.move(0, 2))
        assertEquals(listOf("a", "b", "c"), list.ids())
        // A successful move turns shuffle off, and the selection follows c to index 2.
        assertFalse(list.shuffle)
        assertEquals(2, list.index)

        val poster = DrmXPresentation(poster = "https://img.example/b.jpg")
        // Presentations are matched by contentId. The unknown id zz is ignored, and the order does
        // not change.
        list.updatePresentation(mapOf("b" to poster, "zz" to DrmXPresentation()))
        assertEquals(listOf("a", "b", "c"), list.ids())
        assertEquals(poster, list.items[1].presentation)
    }
}
