package com.bradavio.drmx.player

/** A playlist of at most 500 items with repeat, shuffle and navigation history. */
class DrmXPlaylist(items: List<DrmXPlaylistItem>, startIndex: Int = 0) {
    init {
        require(items.size <= 500) { "A playlist accepts at most 500 items." }
        // Content IDs identify items across replace, reorder and history, so they must be
        // distinct.
        require(items.map { it.contentId }.distinct().size == items.size) { "Playlist Content IDs must be unique." }
        require(
            items.all {
                it.contentId.isNotBlank() && it.contentId.length <= 200 && it.title.isNotBlank() &&
                    it.contentType in listOf("vod", "live")
            },
        )
        require(
            items.all {
                it.chapters.size <= 500 && it.transcript.size <= 10_000 &&
                    it.chapters.all { chapter -> chapter.startMs >= 0 } &&
                    it.transcript.all { line -> line.startMs >= 0 }
            },
        )
    }
    var items = items.toList()
        private set
    /**
     * The start index is clamped, e.g. 7 with three items gives 2, and an empty list gives 0.
     */
    var index = startIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        private set
    var repeat = "off"
        set(value) {
            require(value in listOf("off", "one", "all"))
            field = value
        }
    var shuffle = false
        private set
    private var order = items.indices.toMutableList()
    /**
     * Indexes of previously selected items. Manual Previous consumes this queue before falling back
     * to the current traversal order.
     */
    private val history = mutableListOf<Int>()
    private var fromHistory = false
    val selectedItem: DrmXPlaylistItem? get() = items.getOrNull(index)

    /** Replaces the items by stable Content ID while preserving selection, shuffle order and history. */
    fun replace(values: List<DrmXPlaylistItem>) {
        val previous = items
        val selectedId = selectedItem?.contentId
        // Order and history are captured as Content IDs because the old indexes mean nothing once
        // items are replaced.
        val orderId = order.mapNotNull { previous.getOrNull(it)?.contentId }
        val historyId = history.mapNotNull { previous.getOrNull(it)?.contentId }
        // Building a throwaway playlist runs every init check first, so invalid values throw
        // before any state here changes.
        val next = DrmXPlaylist(values)
        items = next.items
        val byId = items.withIndex().associate { it.value.contentId to it.index }
        // The selected item follows its Content ID. If it was removed, the old index is clamped,
        // e.g. index 4 into three items gives 2.
        index = selectedId?.let(byId::get) ?: index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // Survivors keep their shuffled sequence, and items new to the list are shuffled and
        // appended after them.
        order = if (shuffle) {
            (
                orderId.mapNotNull(byId::get) +
                    items.indices.filter { items[it].contentId !in orderId }.shuffled()
                ).toMutableList()
        } else {
            items.indices.toMutableList()
        }
        history.clear()
        history += historyId.mapNotNull(byId::get)
        fromHistory = false
    }

    /** Appends one item at the end of the playlist. */
    fun add(item: DrmXPlaylistItem) = insert(items.size, item)

    /** Inserts one item by stable Content ID at a zero-based item position. */
    fun insert(position: Int, item: DrmXPlaylistItem) {
        require(position in 0..items.size)
        val updated = items.toMutableList()
        updated.add(position, item)
        replace(updated)
    }

    /** Removes one item by Content ID and reports whether a change occurred. */
    fun remove(contentId: String): Boolean {
        if (items.none { it.contentId == contentId }) return false
        replace(items.filterNot { it.contentId == contentId })
        return true
    }

    /** Removes every item and clears the navigation/history state. */
    fun clear() = replace(emptyList())

    /** Applies existing presentation metadata without changing membership or order. */
    fun updatePresentation(values: Map<String, DrmXPresentation>) {
        items = items.map { item ->
            values[item.contentId]?.let { item.copy(presentation = it) } ?: item
        }
    }

    /** Moves playback selection to one item and records ordinary forward movement in navigation history. */
    fun select(position: Int) {
        require(position in items.indices)
        // A select that follows previous() is not pushed back onto history, so repeated Previous
        // keeps walking backward.
        if (position != index && !fromHistory) history += index
        // History holds at most 500 entries, and the oldest is dropped first.
        if (history.size > 500) history.removeAt(0)
        fromHistory = false
        index = position
    }

    /** Atomically replaces the order by stable item identity while preserving the selected item. */
    fun reorder(contentIds: List<String>): Boolean {
        if (contentIds.size != items.size || contentIds.toSet() != items.map { it.contentId }.toSet()) return false
        // An unchanged order reports false, as no change happened.
        if (contentIds == items.map { it.contentId }) return false
        val previous = items
        val selectedId = previous[index].contentId
        val previousMap = previous.associateBy { it.contentId }
        val newIndexes = contentIds.withIndex().associate { it.value to it.index }
        items = contentIds.map(previousMap::getValue)
        index = newIndexes.getValue(selectedId)
        order = if (shuffle) {
            // The shuffled order is remapped by identity, so traversal continues exactly as before
            // the reorder.
            order.map { newIndexes.getValue(previous[it].contentId) }.toMutableList()
        } else {
            items.indices.toMutableList()
        }
        history.replaceAll { newIndexes.getValue(previous[it].contentId) }
        return true
    }

    /** Moves one item from a source position to a different destination position. */
    fun move(from: Int, to: Int): Boolean {
        if (from !in items.indices || to !in items.indices || from == to) return false
        val ids = items.map { it.contentId }.toMutableList()
        ids.add(to, ids.removeAt(from))
        if (!reorder(ids)) return false
        setShuffle(false)
        return true
    }

    /** Changes shuffle traversal without changing the visible item order. */
    fun setShuffle(enabled: Boolean) {
        if (shuffle == enabled) return
        shuffle = enabled
        history.clear()
        fromHistory = false
        order = if (enabled && items.isNotEmpty()) {
            (listOf(index) + items.indices.filter { it != index }.shuffled()).toMutableList()
        } else {
            items.indices.toMutableList()
        }
    }

    /**
     * Returns the next index for a playable queue; an ended item repeats itself when repeat is "one".
     */
    fun next(ended: Boolean = false): Int? {
        if (items.isEmpty()) return null
        if (ended && repeat == "one") return index
        val position = order.indexOf(index)
        // Past the end of the order, repeat "all" wraps to the first entry; otherwise the result
        // is null.
        return order.getOrNull(position + 1) ?: if (repeat == "all") order.firstOrNull() else null
    }

    /**
     * Moves backward through user navigation history first, then through the current traversal order.
     */
    fun previous(): Int? {
        if (history.isNotEmpty()) {
            // This flag makes the next select() skip recording the move it is about to make.
            fromHistory = true
            return history.removeAt(history.lastIndex)
        }
        val position = order.indexOf(index)
        return (order.getOrNull(position - 1) ?:
            if (repeat == "all") order.lastOrNull() else null)?.also { fromHistory = true }
    }

    /** Reports whether [previous] can produce an index under the active order and history state. */
    fun hasPrevious() = history.isNotEmpty() || order.indexOf(index) > 0 || repeat == "all" && items.isNotEmpty()
}
