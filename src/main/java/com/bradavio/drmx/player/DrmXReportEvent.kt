/*
 * Holds one playback report event and serializes it to a versioned JSON payload with a derived
 * event id.
 */
package com.bradavio.drmx.player

import org.json.JSONObject

data class DrmXReportEvent(
    val playbackId: String,
    val sequence: Long,
    val platform: String,
    val category: String,
    val name: String,
    val contentId: String,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val watchedSeconds: Double,
    val timestampMs: Long = System.currentTimeMillis(),
    val adId: String? = null,
    val adBreakId: String? = null,
    val adPosition: Int? = null,
    val adCount: Int? = null,
    val errorCode: String? = null,
) {
    /**
     * eventId joins playbackId and sequence, so playback "p1" at sequence 7 gives "p1:7". It is
     * unique only while sequence never repeats within a playback.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("eventId", "$playbackId:$sequence")
        .put("playbackId", playbackId)
        .put("sequence", sequence)
        .put("platform", platform)
        .put("category", category)
        .put("name", name)
        .put("contentId", contentId)
        .put("positionSeconds", positionSeconds)
        .put("durationSeconds", durationSeconds)
        .put("watchedSeconds", watchedSeconds)
        .put("timestampMs", timestampMs)
        .apply {
            // Null ad and error fields are left out of the payload rather than written as JSON
            // null.
            adId?.let { put("adId", it) }
            adBreakId?.let { put("adBreakId", it) }
            adPosition?.let { put("adPosition", it) }
            adCount?.let { put("adCount", it) }
            errorCode?.let { put("errorCode", it) }
        }
}
