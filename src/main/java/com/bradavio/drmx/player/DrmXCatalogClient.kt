/*
 * Fetches a JSON catalog on a single background thread, checks and bounds it, maps each row to a
 * DrmXPlaylistItem with sorted chapters and transcript cues, and posts the Result to the main
 * looper. load checks its arguments on the caller thread before queuing the request; close sets a
 * flag that drops pending callbacks and stops the executor.
 */
package com.bradavio.drmx.player

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Loads an ordered catalog of playlist items, identified by `contentId`, from an
 * HTTPS endpoint on a background thread and reports the result on the main thread.
 */
class DrmXCatalogClient : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var closed = false

    fun load(
        endpoint: String,
        headers: Map<String, String> = emptyMap(),
        callback: (Result<List<DrmXPlaylistItem>>) -> Unit,
    ) {
        // Fails on the caller thread when previewUrl yields null, so a rejected endpoint throws
        // instead of reaching the callback.
        require(previewUrl(endpoint) != null) { "Use an absolute HTTPS catalog endpoint." }
        // Names are matched ignoring case, so any spelling of these two client credential headers
        // is refused.
        require(headers.keys.none {
            it.equals("X-DRMX-Client-Id", true) || it.equals("X-DRMX-Client-Secret", true)
        })
        // After close, load returns silently and the callback is never called.
        if (closed) return
        executor.execute {
            val result = runCatching {
                val connection = URI(endpoint).toURL().openConnection() as HttpURLConnection
                try {
                    connection.apply {
                        // Redirects are not followed, so a 3xx response fails the status check
                        // below.
                        instanceFollowRedirects = false
                        connectTimeout = 5_000
                        readTimeout = 8_000
                        setRequestProperty("Accept", "application/json")
                        headers.forEach { (name, value) -> setRequestProperty(name, value) }
                    }
                    require(connection.responseCode == 200) { "The customer catalog is unavailable." }
                    val body = connection.inputStream.use {
                        String(it.readBytesBounded(2_097_152), Charsets.UTF_8)
                    }
                    val root = JSONObject(body)
                    // optInt gives 0 for a missing field, so a catalog without contractVersion 1
                    // fails the whole load.
                    require(root.optInt("contractVersion") == 1)
                    val rows = root.getJSONArray("items")
                    // More than 500 items fails the load, and so does a row missing contentId.
                    require(rows.length() <= 500)
                    (0 until rows.length()).map { index ->
                        val item = rows.getJSONObject(index)
                        DrmXPlaylistItem(
                            contentId = item.getString("contentId"),
                            title = item.optString("title"),
                            contentType = item.optString("contentType", "vod"),
                            chapters = item.metadataRows("chapters", 500).mapNotNull { marker ->
                                marker.metadataTime()?.let { DrmXChapter(it, marker.optString("title").take(500)) }
                            }.sortedBy { it.startMs },
                            transcript = item.metadataRows("transcript", 10_000).mapNotNull { cue ->
                                cue.metadataTime()?.let { DrmXTranscriptCue(it, cue.optString("text").take(5_000)) }
                            }.sortedBy { it.startMs },
                            presentation = DrmXPresentation.fromJson(item),
                        )
                    }.also { DrmXPlaylist(it) }
                } finally {
                    connection.disconnect()
                }
            }
            // closed is checked again on the main thread, so a close made after the post still
            // drops the result.
            main.post { if (!closed) callback(result) }
        }
    }

    override fun close() {
        closed = true
        executor.shutdownNow()
    }

    private fun JSONObject.metadataRows(key: String, limit: Int): List<JSONObject> {
        val rows = optJSONArray(key) ?: return emptyList()
        // An oversized array yields no rows instead of failing the item; entries that are not
        // objects are skipped.
        if (rows.length() > limit) return emptyList()
        return (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
    }

    private fun JSONObject.metadataTime(): Long? {
        val seconds = optDouble("start", Double.NaN)
        // Start is in seconds and must be finite and between 0 and 604800 (seven days); 12.3456
        // becomes 12345 ms because toLong truncates.
        if (!seconds.isFinite() || seconds < 0 || seconds > 7 * 24 * 60 * 60.0) return null
        return (seconds * 1_000).toLong()
    }
}
