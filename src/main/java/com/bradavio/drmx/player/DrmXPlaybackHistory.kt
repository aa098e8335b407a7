/*
 * Keeps per-namespace playback state in a private SharedPreferences file named with the
 * namespace's hex SHA-256 digest. Track languages, shuffle and repeat are single keys, while
 * playlist order and resume positions are JSON strings parsed again on every read. Reads that fail
 * a size or shape check fall back to empty.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores resume positions, track languages and playlist order in preferences
 * scoped by a SHA-256 hash of the namespace rather than the namespace itself.
 */
class DrmXPlaybackHistory(
    context: Context,
    namespace: String,
) {
    /**
     * Each byte becomes two hex digits, so the digest is always 64 characters, whatever the
     * namespace length.
     */
    private val scope = MessageDigest.getInstance("SHA-256")
        .digest(namespace.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    private val preferences = context.applicationContext
        .getSharedPreferences("drmx.playback.$scope", Context.MODE_PRIVATE)

    /**
     * Values are cut to 64 characters, and setting null clears the key.
     */
    var audioLanguage: String?
        get() = preferences.getString("audioLanguage", null)
        set(value) = preferences.edit().putString("audioLanguage", value?.take(64)).apply()

    var subtitleLanguage: String?
        get() = preferences.getString("subtitleLanguage", null)
        set(value) = preferences.edit().putString("subtitleLanguage", value?.take(64)).apply()

    var shuffle: Boolean
        get() = preferences.getBoolean("shuffle", false)
        set(value) = preferences.edit().putBoolean("shuffle", value).apply()

    /**
     * A stored value outside the three modes reads as "all". The setter throws
     * IllegalArgumentException rather than store it.
     */
    var repeat: String
        get() = preferences.getString("repeat", "all")
            .takeIf { it in listOf("off", "all", "one") }
            ?: "all"
        set(value) {
            require(value in listOf("off", "all", "one"))
            preferences.edit().putString("repeat", value).apply()
        }

    /**
     * Yields an empty list if the text is over 200,000 characters, fails to parse, has over 500
     * entries, or has duplicate, blank or over-200-character IDs.
     */
    private fun order(): List<String> = runCatching {
        val text = preferences.getString("order", "[]") ?: "[]"
        require(text.length <= 200_000)
        val array = JSONArray(text)
        require(array.length() <= 500)
        List(array.length()) { array.getString(it) }
            .also { saved ->
                require(saved.distinct().size == saved.size)
                require(saved.all { it.isNotBlank() && it.length <= 200 })
            }
    }.getOrDefault(emptyList())

    /**
     * Saved IDs come first in saved order, skipping any absent from items, and unsaved items
     * follow in given order. For example, saved [b, x, a] and items [a, b, c] give [b, a, c].
     */
    fun ordered(items: List<DrmXPlaylistItem>): List<DrmXPlaylistItem> {
        val saved = order()
        val savedIds = saved.toSet()
        val byId = items.associateBy(DrmXPlaylistItem::contentId)
        return saved.mapNotNull(byId::get) +
            items.filter { it.contentId !in savedIds }
    }

    /**
     * Visible IDs fill, in order, the slots that visible IDs held in the saved order. Hidden IDs
     * keep their place and new IDs are appended. For example, saved [a, x, b] and items [b, a, c]
     * give [b, x, a, c].
     */
    fun saveOrder(items: List<DrmXPlaylistItem>) {
        val visibleIds = items.map(DrmXPlaylistItem::contentId)
        val visible = visibleIds.toSet()
        val remaining = visibleIds.iterator()
        val merged = order()
            .map { if (it in visible) remaining.next() else it }
            .plus(remaining.asSequence())
        // Beyond 500 entries, order() would reject the whole list, so only the visible IDs are
        // stored.
        preferences.edit()
            .putString(
                "order",
                JSONArray(
                    if (merged.size <= 500) merged else visibleIds,
                ).toString(),
            )
            .apply()
    }

    private fun records(): JSONObject = runCatching {
        val text = preferences.getString("positions", "{}") ?: "{}"
        require(text.length <= 200_000)
        JSONObject(text)
    }.getOrElse { JSONObject() }

    fun position(contentId: String): Long =
        records().optJSONObject(contentId)?.optLong("position", 0L)?.coerceAtLeast(0L) ?: 0L

    fun save(contentId: String, position: Long) {
        if (contentId.isBlank() || contentId.length > 200) return
        val records = records()
        records.put(
            contentId,
            JSONObject()
                .put("position", position.coerceAtLeast(0))
                .put("updated", System.currentTimeMillis()),
        )
        // Keeps the 500 most recently updated records. Records without a timestamp sort as 0 and
        // are dropped first.
        records.keys().asSequence().toList()
            .sortedByDescending { records.optJSONObject(it)?.optLong("updated") ?: 0L }
            .drop(500)
            .forEach(records::remove)
        preferences.edit().putString("positions", records.toString()).apply()
    }
}
