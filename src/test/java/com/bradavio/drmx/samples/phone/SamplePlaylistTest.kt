package com.bradavio.drmx.samples.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** S8: select, next/previous, shuffle, repeat and move, from the playlist panel and the player view. */
class SamplePlaylistTest : SampleJobTest() {
    private val ids = DemoConfiguration.playlist.map { it.contentId }

    @Test
    fun selectsNavigatesShufflesRepeatsAndMovesFromThePanelAndThePlayerView() {
        click(described("Play Fresh Oil"))
        assertEquals(ids[2], selected())
        click(control("Next"))
        assertEquals(ids[3], selected())
        // Previous walks back through the items the user went through.
        click(control("Previous"))
        click(control("Previous"))
        assertEquals(ids[0], selected())
        assertFalse(control("Previous").isEnabled)

        // Repeat cycles off, all, one, off; with all, Next wraps from the last item to the first.
        click(described("Repeat: Off"))
        assertEquals("all", activity.player.playlist.repeat)
        click(described("Play 我要耶稣"))
        click(control("Next"))
        assertEquals(ids[0], selected())
        click(described("Repeat: All"))
        click(described("Repeat: One"))
        described("Repeat: Off")
        click(described("Shuffle: Off"))
        assertTrue(activity.player.playlist.shuffle)
        click(described("Shuffle: On"))
        assertFalse(activity.player.playlist.shuffle)

        // Move down, then up, from a row's options; the player's catalog follows the panel.
        click(described("Reorder WayMaker"))
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(1)) }
        val moved = listOf(ids[1], ids[0]) + ids.drop(2)
        assertEquals(moved, activity.player.items.map { it.contentId })
        click(described("Reorder Fresh Oil"))
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(0)) }
        assertEquals(listOf(ids[1], ids[2], ids[0]) + ids.drop(3), activity.player.items.map { it.contentId })
        assertEquals(activity.player.items, activity.player.playlist.items)
        assertEquals(ids[0], selected())
    }
}
