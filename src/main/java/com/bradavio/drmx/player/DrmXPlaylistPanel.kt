/*
 * Builds and refreshes a vertical playlist panel from a player's queue: a header with the heading
 * and item count, a column of item rows, and shuffle and repeat mode buttons. On a television the
 * mode buttons sit in the header; elsewhere they sit in a separate bar with text labels. Nothing
 * is populated until render(player) is called. Each call rebuilds the rows only when the item ids
 * or titles change, then restyles every row and rewires its listeners from the current player
 * state. Items are reordered through a popup menu on the row handle or by a long-press drag;
 * dispatchDragEvent auto-scrolls during a drag, and lastFocusedView lets focus return to where it
 * left.
 */
package com.bradavio.drmx.player

import android.content.ClipData
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.view.DragEvent
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

/**
 * Playlist panel showing the player's queue with reorder, item options and shuffle/repeat controls.
 */
class DrmXPlaylistPanel(context: Context) : LinearLayout(context) {
    /**
     * Decides text sizes and paddings, and whether the mode buttons go in the header or in a
     * separate bar. That choice changes which child index the row container occupies.
     */
    private val television = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    private val heading = TextView(context)
    private val count = TextView(context)
    private val rows = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroll = ScrollView(context).apply { isFillViewport = true }
    private val previewImages = DrmXPreviewImages()
    private val shuffle = ImageButton(context)
    private val repeat = ImageButton(context)
    private val modes = LinearLayout(context)
    private val shuffleLabel = TextView(context)
    private val repeatLabel = TextView(context)
    /**
     * Holds the joined id-and-title string from the last render; it is compared with a freshly
     * built one to decide whether rows must be rebuilt.
     */
    private var signature = ""
    /**
     * Queue index captured on each render; focusPlaylist uses it as the second focus choice.
     */
    private var selectedIndex = 0
    private var lastFocusedView: View? = null
    private var dragScrollTarget: ScrollView? = null
    private var dragScrollDirection = 0
    /**
     * Scrolls the target by 6dp and reposts itself about every 16 ms until the direction is zero
     * or its callbacks are removed. At density 2 that is 12 px per frame, roughly 750 px per
     * second.
     */
    private val dragScroll = object : Runnable {
        override fun run() {
            val target = dragScrollTarget ?: return
            if (dragScrollDirection == 0) return
            target.scrollBy(0, dragScrollDirection * dp(6))
            postDelayed(this, 16)
        }
    }
    /**
     * Returns an optional subtitle per item; a non-null result shows the subtitle even on rows
     * that are not playing.
     */
    var itemStatus: ((DrmXPlaylistItem) -> String?)? = null
    /**
     * Supplies extra popup entries per item; entries whose mapped key fails showsMenuItem are
     * dropped.
     */
    var itemActions: ((DrmXPlaylistItem) -> List<ItemAction>)? = null
    /**
     * Called with FOCUS_LEFT on a D-pad left press; a true result consumes the key.
     */
    var onFocusExitRequested: ((Int) -> Boolean)? = null
    /**
     * Drag local state; the owner field lets row listeners and dispatchDragEvent ignore drags that
     * another panel started.
     */
    private class CatalogDrag(val owner: DrmXPlaylistPanel, val contentId: String)

    /** Whether rows are laid out at full height instead of inside the panel's own scroll view. */
    var expandToContent = false
        set(value) {
            // Returning early avoids re-parenting the rows when the value is unchanged.
            if (field == value) {
                return
            }
            field = value
            (rows.parent as? ViewGroup)?.removeView(rows)
            removeView(scroll)
            // The header is child 0. On non-television layouts the modes bar is child 1, so the
            // rows go at 2; on a television no modes bar is added, so they go at 1.
            val index = if (television) 1 else 2
            if (value) {
                // Rows take their full height, so an outer scroller must scroll them;
                // dispatchDragEvent then searches the ancestors for a ScrollView.
                addView(rows, index, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            } else {
                scroll.addView(rows)
                // Zero height with weight 1 makes the scroll view fill whatever height the header
                // and modes bar leave.
                addView(scroll, index, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            }
        }

    init {
        orientation = VERTICAL
        setPadding(dp(if (television) 22 else 12), dp(if (television) 28 else 16), dp(if (television) 22 else 12), dp(12))
        heading.textSize = if (television) 23f else 20f
        heading.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        count.textSize = if (television) 14f else 13f
        count.setPadding(0, dp(3), 0, 0)
        // Header row: a weighted text column on the left, followed on a television by the two 48dp
        // mode buttons.
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(4), dp(16))
            addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(heading)
                    addView(count)
                },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            if (television) {
                listOf(shuffle, repeat).forEach {
                    it.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    it.setPadding(dp(13), dp(13), dp(13), dp(13))
                    addView(it, LayoutParams(dp(48), dp(48)).apply { marginStart = dp(4) })
                }
            }
            // Adds the header as the panel's first child.
            this@DrmXPlaylistPanel.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        // The scroll view is added at index 1 here; on non-television layouts the modes bar
        // inserted below pushes it to 2.
        scroll.addView(rows)
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        if (!television) {
            modes.gravity = Gravity.CENTER_VERTICAL
            modes.setPadding(0, 0, 0, dp(8))
            listOf(shuffle to shuffleLabel, repeat to repeatLabel).forEach { (button, label) ->
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    button.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    button.setPadding(dp(12), dp(12), dp(12), dp(12))
                    addView(button, LayoutParams(dp(48), dp(48)))
                    label.textSize = 12f
                    label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                    // Tapping anywhere on the mode row acts as a tap on its button.
                    setOnClickListener { button.performClick() }
                    modes.addView(this, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                }
            }
            // Inserted at index 1, between the header and the scroll view, which matches the index
            // that expandToContent uses.
            addView(modes, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Refreshes the whole panel from the player and must be called again after any change to the
     * queue, theme or flags; the menu, drop and mode handlers call it themselves.
     */
    fun render(player: DrmXPlayerView) {
        val ui = player.uiConfiguration
        val theme = ui.theme
        val queue = player.playlist
        val fontScale = player.interfaceTextScale
        // Sizes are scaled by interfaceTextScale and replace those set in init. For example, a
        // scale of 1.25 gives a non-television heading of 22.5sp.
        heading.textSize = if (television) 23f * fontScale else 18f * fontScale
        count.textSize = if (television) 14f * fontScale else 12f * fontScale
        shuffleLabel.textSize = 12f * fontScale
        repeatLabel.textSize = 12f * fontScale
        selectedIndex = queue.index
        visibility = if (ui.playlistVisible) VISIBLE else GONE
        setBackgroundColor(theme.panel)
        heading.text = ui.label("Playlist")
        heading.setTextColor(theme.text)
        // Produces text such as "3 videos", choosing the singular label only when there is exactly
        // one item.
        count.text = "${queue.items.size} ${ui.label(if (queue.items.size == 1) "video" else "videos")}"
        count.setTextColor(theme.secondaryText)

        // Any change in item ids, titles, order or count changes this string and forces a rebuild;
        // selection and status changes do not.
        val nextSignature = queue.items.joinToString("\n") { "${it.contentId}${it.title}" }
        if (signature != nextSignature) {
            signature = nextSignature
            // The discarded rows take their poster loads and the remembered focus with them, so
            // both are cleared.
            rows.removeAllViews()
            previewImages.clear()
            lastFocusedView = null
            queue.items.forEach { item ->
                rows.addView(
                    CatalogRow().apply {
                        // The index is looked up by contentId when the row is clicked, not when it
                        // is built. If the id is gone, indexOfFirst yields -1 and that value is
                        // passed on.
                        setOnClickListener { view ->
                            val fullIndex = player.playlist.items.indexOfFirst { it.contentId == item.contentId }
                            player.playPlaylistItem(fullIndex)
                        }
                    },
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) },
                )
            }
        }

        // Row i matches item i because the rows were rebuilt from this same list whenever the
        // signature differed.
        queue.items.forEachIndexed { index, item ->
            val row = rows.getChildAt(index) as CatalogRow
            val selected = queue.index == index
            row.title.text = item.title
            row.title.textSize = if (television) 18f * fontScale else 14f * fontScale
            row.subtitle.textSize = if (television) 13f * fontScale else 11f * fontScale
            // A status string takes priority; otherwise the subtitle reads "Now playing" and is
            // shown only on the selected row.
            val status = itemStatus?.invoke(item)
            row.subtitle.text = status ?: ui.label("Now playing")
            row.subtitle.visibility = if (selected || status != null) VISIBLE else GONE
            row.playing.visibility = if (selected) VISIBLE else INVISIBLE
            // Builds a spoken description such as "Play Intro, Now playing" for the selected row,
            // or "Play Intro" for the others.
            row.contentDescription = ui.label("Play") + " " + item.title + if (selected) ", " + ui.label("Now playing") else ""
            row.isEnabled = player.playlistSelectionEnabled
            // Disabled rows are dimmed to half opacity; the drag listener restores this same value
            // when a drag leaves.
            row.alpha = if (row.isEnabled) 1f else 0.5f
            applyStyle(theme, row, selected)
            // Listeners are replaced on every render so they capture the current theme.
            row.setOnFocusChangeListener { _, focused -> if (focused) lastFocusedView = row; row.tint(theme) }
            row.tint(theme)
            // Moving needs reordering allowed, the item options control shown, and at least two
            // items.
            val reorderable = ui.allowReordering && ui.showsControl("playlistItemOptions") && queue.items.size > 1
            // Action titles are mapped by canonicalAction before the menu visibility check.
            val actions = itemActions?.invoke(item).orEmpty().filter { ui.showsMenuItem(canonicalAction(it.title)) }
            // The handle appears when the options control is shown and there is either a move to
            // offer or at least one action.
            row.reorder.visibility = if (ui.showsControl("playlistItemOptions") && (reorderable || actions.isNotEmpty())) VISIBLE else GONE
            row.reorder.isEnabled = player.playlistSelectionEnabled
            row.reorder.contentDescription = (itemActions?.let { "Options for" } ?: ui.label("Reorder")) + " " + item.title
            applyStyle(theme, row.reorder, false)
            row.reorder.setOnFocusChangeListener { _, focused -> if (focused) lastFocusedView = row.reorder; row.tintHandle(theme) }
            row.tintHandle(theme)
            // A long press on either the row or its handle starts a drag through movePressed.
            row.setOnLongClickListener { movePressed(reorderable, player, item, row, it) }
            row.reorder.setOnLongClickListener { movePressed(reorderable, player, item, row, it) }
            row.reorder.setOnClickListener { view ->
                if (!player.playlistSelectionEnabled) return@setOnClickListener
                // Menu ids 0 and 1 are the move entries and actions start at 2. For example, id 3
                // maps back to actions[1].
                PopupMenu(context, view).also { menu ->
                    if (reorderable) {
                        // Move up is disabled on the first row and move down on the last.
                        menu.menu.add(0, 0, 0, ui.label("Move up")).isEnabled = index > 0
                        menu.menu.add(0, 1, 1, ui.label("Move down")).isEnabled = index < queue.items.lastIndex
                    }
                    // Item actions follow the two move entries, so their ids start at 2.
                    actions.forEachIndexed { actionIndex, action ->
                        menu.menu.add(0, 2 + actionIndex, 2 + actionIndex, action.title).isEnabled = action.enabled
                    }
                    menu.setOnMenuItemClickListener { command ->
                        if (command.itemId < 2) {
                            // The target is the index captured at this render, plus or minus one.
                            player.movePlaylistItem(item.contentId, index + if (command.itemId == 0) -1 else 1)
                        } else {
                            // The enabled flag is checked again before the action runs.
                            actions.getOrNull(command.itemId - 2)?.takeIf { it.enabled }?.perform?.invoke()
                        }
                        render(player)
                        true
                    }
                    menu.show()
                }
            }
            // Rejects drags that are foreign, not reorderable or blocked. Under Android drag
            // rules, returning false at drag start stops further events for that drag reaching
            // this row.
            row.setOnDragListener { view, e ->
                val drag = e.localState as? CatalogDrag ?: return@setOnDragListener false
                if (drag.owner != this || !reorderable || !player.playlistSelectionEnabled) return@setOnDragListener false
                when (e.action) {
                    // Dims the row under the pointer as drop feedback; leaving or ending the drag
                    // restores the normal or disabled alpha.
                    DragEvent.ACTION_DRAG_ENTERED -> view.alpha = 0.6f
                    DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DRAG_EXITED -> view.alpha = if (view.isEnabled) 1f else 0.5f
                    DragEvent.ACTION_DROP -> {
                        view.alpha = 1f
                        // Posting runs the move after this drop event returns, so render does not
                        // remove and rebuild the rows while they are still being dispatched to.
                        post {
                            // The dragged item moves to the current position of the item on the
                            // drop row.
                            val fullIndex = player.playlist.items.indexOfFirst { it.contentId == item.contentId }
                            player.movePlaylistItem(drag.contentId, fullIndex)
                            render(player)
                        }
                    }
                }
                true
            }
            // When no poster is available, a padded and centred play icon is shown instead of a
            // cropped image.
            previewImages.load(item.presentation.poster, row.poster) { image ->
                row.poster.scaleType = if (image == null) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
                val padding = if (image == null) dp(12) else 0
                row.poster.setPadding(padding, padding, padding, padding)
                if (image == null) row.poster.setImageDrawable(ControlIcon("play", theme.secondaryText)) else row.poster.setImageBitmap(image)
            }
        }

        // Shuffle also needs allowShuffle; the labels copy their buttons' visibility so a hidden
        // mode leaves no orphan text.
        shuffle.visibility = if (ui.allowShuffle && ui.showsControl("shuffle")) VISIBLE else GONE
        repeat.visibility = if (ui.showsControl("repeat")) VISIBLE else GONE
        repeatLabel.visibility = repeat.visibility
        shuffleLabel.visibility = shuffle.visibility
        shuffleLabel.text = "${ui.label("Shuffle")}: ${ui.label(if (queue.shuffle) "On" else "Off")}"
        // The repeat value is capitalised before labelling, so "all" becomes "All".
        repeatLabel.text = "${ui.label("Repeat")}: ${ui.label(queue.repeat.replaceFirstChar { it.uppercase() })}"
        shuffleLabel.setTextColor(theme.secondaryText)
        repeatLabel.setTextColor(theme.secondaryText)
        shuffle.applyMode(theme, "shuffle", "${ui.label("Shuffle")}: ${ui.label(if (queue.shuffle) "On" else "Off")}", queue.shuffle)
        // Toggles shuffle from the queue state seen at this render, then re-renders.
        shuffle.setOnClickListener { view ->
            player.shuffle = !queue.shuffle
            render(player)
        }
        repeat.applyMode(theme, if (queue.repeat == "one") "repeat-one" else "repeat", "${ui.label("Repeat")}: ${ui.label(queue.repeat.replaceFirstChar { it.uppercase() })}", queue.repeat != "off")
        // Cycles off to all to one and back to off; any other value goes to off.
        repeat.setOnClickListener { view ->
            player.repeat = (
                when (queue.repeat) {
                    "off" -> "all"
                    "all" -> "one"
                    else -> "off"
                }
            )
            render(player)
        }
    }

    /**
     * Tries the last focused view if it is shown and enabled, then the selected row, then the
     * first enabled row. It returns false when the panel is hidden or nothing takes focus.
     */
    fun focusPlaylist() = isShown && ((lastFocusedView?.takeIf { it.isShown && it.isEnabled }?.requestFocus() == true) || rows.getChildAt(selectedIndex)?.takeIf { it.isEnabled }?.requestFocus() == true || (0 until rows.childCount).any { rows.getChildAt(it).takeIf { child -> child.isEnabled }?.requestFocus() == true })

    /**
     * On D-pad left, records the focused view and asks the host to move focus out of the panel.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            val view = findFocus()
            // Repeat is excluded while shuffle is visible because, in both layouts, shuffle sits
            // to its left and should receive focus normally.
            if (view != null && (view != repeat || !shuffle.isShown)) {
                lastFocusedView = view
                if (onFocusExitRequested?.invoke(View.FOCUS_LEFT) == true) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Drives the auto-scroll loop for this panel's own drags, then passes every event on to the
     * normal dispatch.
     */
    override fun dispatchDragEvent(event: DragEvent): Boolean {
        if ((event.localState as? CatalogDrag)?.owner == this) {
            // Uses the panel's scroll view unless the rows are expanded, in which case the nearest
            // ancestor ScrollView is found below.
            val target = if (expandToContent) null else scroll
            if (event.action == DragEvent.ACTION_DRAG_LOCATION) {
                // Without the panel's own scroll view, scroll the nearest ancestor ScrollView.
                var parent = parent
                var scrollTarget = target
                while (scrollTarget == null && parent is View) {
                    if (parent is ScrollView) scrollTarget = parent
                    parent = parent.parent
                }
                // Converts the drag y from panel to scroll-target coordinates. For example, with
                // the panel at screen y 300, the target at 100 and event.y 20, the result is 220.
                val source = IntArray(2).also(::getLocationOnScreen)
                val targetLocation = IntArray(2).also { scrollTarget?.getLocationOnScreen(it) }
                val y = event.y + source[1] - targetLocation[1]
                val direction = when {
                    // Within 48dp of the top scrolls up and within 48dp of the bottom scrolls
                    // down. Without a target, its location stays 0,0 and only the top band
                    // applies.
                    y < dp(48) -> -1
                    scrollTarget != null && y > scrollTarget.height - dp(48) -> 1
                    else -> 0
                }
                // Cancelling first keeps a single scroll loop running as location events arrive.
                removeCallbacks(dragScroll)
                dragScrollTarget = scrollTarget
                dragScrollDirection = direction
                // The loop starts only if the target can still scroll that way.
                if (scrollTarget?.canScrollVertically(direction) == true && direction != 0) post(dragScroll)
            } else if (event.action in listOf(DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_EXITED)) {
                removeCallbacks(dragScroll)
                dragScrollTarget = null
                dragScrollDirection = 0
            }
        }
        return super.dispatchDragEvent(event)
    }

    /**
     * One queue entry, laid out as poster, title and subtitle, a playing marker, then the handle
     * button.
     */
    private inner class CatalogRow : LinearLayout(context) {
        val poster = ImageView(context)
        val title = TextView(context)
        val subtitle = TextView(context)
        val playing = ImageView(context)
        val reorder = ImageButton(context)

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            minimumHeight = dp(if (television) 80 else 76)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            poster.scaleType = ImageView.ScaleType.CENTER_CROP
            poster.background = shape(0x18000000, false, 0)
            poster.clipToOutline = true
            poster.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(poster, LayoutParams(dp(if (television) 88 else 80), dp(if (television) 50 else 45)))
            title.textSize = if (television) 18f else 16f
            title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            title.maxLines = 2
            title.ellipsize = TextUtils.TruncateAt.END
            subtitle.textSize = if (television) 13f else 12f
            subtitle.setPadding(0, dp(3), 0, 0)
            // The labels are hidden from accessibility because the row's own description already
            // speaks the title and state.
            val labels = LinearLayout(context).apply { orientation = VERTICAL; addView(title); addView(subtitle); importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS }
            addView(labels, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12); marginEnd = dp(8) })
            playing.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(playing, LayoutParams(dp(18), dp(18)))
            reorder.scaleType = ImageView.ScaleType.CENTER_INSIDE
            reorder.setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(reorder, LayoutParams(dp(48), dp(48)))
        }
    }

    /**
     * On a television a focused row has a white background from applyStyle, so its text and marker
     * switch to black and dark grey.
     */
    private fun CatalogRow.tint(theme: DrmXPlayerTheme) {
        title.setTextColor(if (television && hasFocus()) Color.BLACK else theme.text)
        subtitle.setTextColor(if (television && hasFocus()) Color.DKGRAY else theme.accent)
        playing.setImageDrawable(ControlIcon("play", if (television && hasFocus()) Color.BLACK else theme.accent))
    }

    /**
     * Colours the handle icon black when the handle itself has television focus.
     */
    private fun CatalogRow.tintHandle(theme: DrmXPlayerTheme) {
        reorder.setImageDrawable(ControlIcon("reorder", if (television && reorder.hasFocus()) Color.BLACK else theme.secondaryText))
    }

    /**
     * Returns false when disabled so the long press is not consumed. The clip carries the
     * contentId, and the drag listeners match CatalogDrag as the local state.
     */
    private fun movePressed(enabled: Boolean, player: DrmXPlayerView, item: DrmXPlaylistItem, row: CatalogRow, view: View): Boolean {
        if (!enabled || !player.playlistSelectionEnabled) return false
        val data = ClipData.newPlainText("Playlist item", item.contentId)
        val shadow = View.DragShadowBuilder(row)
        val state = CatalogDrag(this, item.contentId)
        // startDragAndDrop is used from API 24 and the older startDrag before that.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) view.startDragAndDrop(data, shadow, state, 0) else @Suppress("deprecation") view.startDrag(data, shadow, state, 0)
    }

    /**
     * Sets the description and tooltip, applies the background, and keeps the icon colour in step
     * with focus.
     */
    private fun ImageButton.applyMode(theme: DrmXPlayerTheme, icon: String, description: String, selected: Boolean) {
        contentDescription = description
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tooltipText = description
        applyStyle(theme, this, selected)
        setOnFocusChangeListener { _, focused -> if (focused) lastFocusedView = this; tint(icon, selected, theme) }
        tint(icon, selected, theme)
    }

    /**
     * Colour precedence is black when focused on a television, then accent when the mode is on,
     * otherwise secondary text.
     */
    private fun ImageButton.tint(icon: String, selected: Boolean, theme: DrmXPlayerTheme) {
        setImageDrawable(ControlIcon(icon, if (television && hasFocus()) Color.BLACK else if (selected) theme.accent else theme.secondaryText))
    }

    /** Maps action titles to the keys checked by showsMenuItem. */
    private fun canonicalAction(title: String) = when (title) {
        "Download" -> "download"
        "Renew", "Renew offline license" -> "renewOfflineLicense"
        "Delete", "Delete download" -> "deleteDownload"
        else -> title
    }

    /**
     * StateListDrawable uses the first matching state, so the focus ring wins over pressed.
     * Pressed and selected keep the accent RGB with alpha 0x44 and 0x26; for example, accent
     * 0xFF2196F3 pressed becomes 0x442196F3.
     */
    private fun applyStyle(theme: DrmXPlayerTheme, view: View, selected: Boolean) {
        view.isSelected = selected
        view.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(if (television) Color.WHITE else theme.background, true, theme.accent))
            addState(intArrayOf(android.R.attr.state_pressed), shape((theme.accent and 0x00FFFFFF) or 0x44000000, false, theme.accent))
            addState(intArrayOf(), shape(if (selected) (theme.accent and 0x00FFFFFF) or 0x26000000 else Color.TRANSPARENT, false, theme.accent))
        }
    }

    /**
     * Rounded 12dp rectangle, with a 3dp accent outline only when ring is true.
     */
    private fun shape(color: Int, ring: Boolean, accent: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(12).toFloat(); if (ring) setStroke(dp(3), accent)
    }
    /**
     * Rounds to the nearest pixel. For example, 48dp at density 2.625 gives 126.0 + 0.5, which
     * truncates to 126.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

    /** Stops drag scrolling and releases preview images. */
    override fun onDetachedFromWindow() { removeCallbacks(dragScroll); dragScrollTarget = null; previewImages.clear(); super.onDetachedFromWindow() }

    /**
     * A disabled action appears greyed in the menu and is not performed even if chosen.
     */
    data class ItemAction(val title: String, val enabled: Boolean = true, val perform: () -> Unit)
}
