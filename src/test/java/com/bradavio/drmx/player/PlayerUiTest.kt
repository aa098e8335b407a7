/*
 * Renders DrmXPlayerView under native graphics with a three-item playlist (id-1 to id-3) and
 * records every item the view asks to play. Buttons are found by walking the view tree. The first
 * test checks that the control row follows playlist position, selection locking and UI
 * configuration presets, and that ControlIcon draws correctly. The second test drives a
 * DrmXPlaylistPanel rendered from the same view: row taps, option menus, reorder callbacks,
 * shuffle and the repeat cycle. Each test gets a fresh view and playlist because the fields are
 * created per instance.
 */
package com.bradavio.drmx.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu

/** L13: DrmXPlayerView's controls, DrmXPlaylistPanel, ControlIcon and the UI configuration presets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerUiTest {
    private val context = RuntimeEnvironment.getApplication()
    private val view = DrmXPlayerView(context)
    /**
     * Collects the contentId of every item the view requests through onPlaylistItemRequested, in
     * request order.
     */
    private val requested = mutableListOf<String>()

    init {
        // The playlist starts at index 0, which the later index check in the first test relies on.
        view.setPlaylist((1..3).map { DrmXPlaylistItem("id-$it", "Item $it") })
        view.onPlaylistItemRequested = { requested += it.contentId }
    }

    /**
     * Depth-first and pre-order: a parent comes before its children, and children come in
     * child-index order. controls() depends on this order to line the names up with the buttons.
     */
    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    /** The view's own control row (media3's hidden controller buttons carry no ControlIcon), in row order. */
    private fun controls() = listOf("previous", "rewind", "play", "forward", "next", "settings", "details", "playlist", "fullscreen")
        .zip(all(view).filterIsInstance<ImageButton>().filter { it.drawable is ControlIcon }).toMap()

    @Test fun controlsFollowThePlaylistAndTheConfiguration() {
        var played = 0
        view.onPlayRequested = { played++ }
        val buttons = controls()
        // With repeat off, the first item has no previous item, so that button is disabled. Under
        // "all" the playlist wraps backwards instead, as PlaylistRulesTest shows.
        view.repeat = "off"
        assertFalse(buttons.getValue("previous").isEnabled)
        buttons.getValue("next").performClick()
        buttons.getValue("previous").performClick()
        buttons.getValue("play").performClick()
        // next requests id-2, and previous walks back to id-1. The play button only fires
        // onPlayRequested and adds nothing to requested.
        assertEquals(listOf("id-2", "id-1"), requested)
        assertEquals(1, played)
        // Navigation is blocked while selection is disabled.
        view.playlistSelectionEnabled = false
        buttons.getValue("next").performClick()
        // The index stays 0, the item previous returned to. The blocked next neither moves nor
        // requests anything.
        assertEquals(0, view.playlist.index)
        view.playlistSelectionEnabled = true

        // labelOverrides is keyed by the default label ("Next"), and the override appears as the
        // button's content description.
        view.uiConfiguration = DrmXPlayerUiConfiguration(hiddenControls = setOf("fullscreen"), labelOverrides = mapOf("Next" to "Up next"))
        assertEquals(View.GONE, buttons.getValue("fullscreen").visibility)
        assertEquals("Up next", buttons.getValue("next").contentDescription)
        // The title view is captured once so that the later preset checks look at the same view
        // object.
        val title = all(view).filterIsInstance<TextView>().first { it.text == "Item 1" }
        view.uiConfiguration = DrmXPlayerConfiguration.singleVideo().ui
        // The singleVideo preset hides the details button, the playlist button and the item title
        // together.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE),
            listOf(buttons.getValue("details").visibility, buttons.getValue("playlist").visibility, title.visibility))
        view.uiConfiguration = DrmXPlayerConfiguration.catalog().ui
        assertEquals(View.VISIBLE, title.visibility)
        var changed: DrmXPlayerUiConfiguration? = null
        view.onUiConfigurationChanged = { changed = it }
        buttons.getValue("playlist").performClick()
        // With the catalog preset the playlist is visible, so clicking its button reports a
        // configuration with playlistVisible false. The !! also fails the test if the callback
        // never fired.
        assertFalse(changed!!.playlistVisible)

        // ControlIcon draws its kind in a centred square; an unknown kind draws nothing.
        fun draw(kind: String) = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888).also {
            // The bounds are 48×24, so the centred square is 24×24 and spans x 12 to 36. Pixel
            // (24, 12) is its centre and comes out red, while (4, 12) lies outside it and stays
            // transparent (0).
            ControlIcon(kind, Color.RED).apply { setBounds(0, 0, 48, 24) }.draw(Canvas(it))
        }
        val play = draw("play")
        assertEquals(Color.RED, play.getPixel(24, 12))
        assertEquals(0, play.getPixel(4, 12))
        // Every pixel of the 48×24 bitmap must remain 0 for an unknown kind.
        assertTrue(draw("unknown").let { b -> (0 until 48).all { x -> (0 until 24).all { b.getPixel(x, it) == 0 } } })
    }

    @Test fun playlistPanelRowsReorderOptionsShuffleAndRepeat() {
        val deleted = mutableListOf<String>()
        val panel = DrmXPlaylistPanel(context)
        panel.itemActions = { item -> listOf(DrmXPlaylistPanel.ItemAction("Delete download") { deleted += item.contentId }) }
        // The panel takes its rows, header and mode buttons from the view's playlist and reports
        // choices back through the view's callbacks.
        panel.render(view)
        val texts = all(panel).filterIsInstance<TextView>().map { it.text.toString() }
        // The header counts the items, and "Now playing" marks the current row.
        assertTrue(texts.containsAll(listOf("3 videos", "Item 1", "Item 2", "Item 3", "Now playing")))
        val rows = all(panel).filter { it.contentDescription?.startsWith("Play Item") == true }
        // Rows are matched by their "Play Item…" content description in display order, so rows[2]
        // is Item 3 and the tap requests id-3.
        rows[2].performClick()
        assertEquals(listOf("id-3"), requested)

        var order: List<String>? = null
        view.onPlaylistOrderChanged = { order = it }
        // Clicks the row's options button and returns the popup menu Robolectric recorded as most
        // recently shown.
        fun options(row: Int) = all(panel).filter { it.contentDescription?.startsWith("Options for") == true }[row]
            .performClick().let { ShadowPopupMenu.getLatestPopupMenu() }
        val menu = options(0)
        // On the first row, "Move up" is disabled and "Move down" is enabled. The entry from
        // itemActions follows the built-in entries.
        assertEquals(listOf("Move up" to false, "Move down" to true, "Delete download" to true),
            (0 until menu.menu.size()).map { menu.menu.getItem(it).let { item -> item.title.toString() to item.isEnabled } })
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        // "Move down" on row 0 swaps the first two items and reports the full new order as content
        // ids.
        assertEquals(listOf("id-2", "id-1", "id-3"), order)
        // After the move, row 0 holds id-2, so that row's "Delete download" action receives id-2.
        options(0).let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(2)) }
        assertEquals(listOf("id-2"), deleted)

        // Mode buttons are told apart by the "Name:" prefix of their content description. single
        // fails unless exactly one button matches.
        fun mode(name: String) = all(panel).filterIsInstance<ImageButton>().single { it.contentDescription.startsWith("$name:") }
        mode("Shuffle").performClick()
        assertTrue(view.shuffle)
        // The saved repeat mode starts at "all".
        val repeats = (1..3).map { mode("Repeat").performClick(); view.repeat }
        // Each click advances one step, all → one → off → all, so three clicks return to the
        // starting mode and its description reads "Repeat: All".
        assertEquals(listOf("one", "off", "all"), repeats)
        assertEquals("Repeat: All", mode("Repeat").contentDescription)
    }
}
