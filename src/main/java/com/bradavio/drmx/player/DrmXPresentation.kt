/*
 * Holds a poster URL and a time-ordered list of thumbnail cues, read from and written to JSON.
 * Parsing skips any cue that is malformed, out of range, lacks an HTTPS URL passing previewUrl, or
 * overlaps the last accepted cue, rather than failing. fillingMissingFrom merges with an earlier
 * presentation field by field, and thumbnailAt finds the cue covering a playback position.
 */
package com.bradavio.drmx.player

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One week, 604,800 seconds; cues ending later are skipped.
 */
private const val MAX_THUMBNAIL_SECONDS = 7 * 24 * 60 * 60
/**
 * A longer array is ignored whole, giving no thumbnails, rather than truncated.
 */
private const val MAX_THUMBNAIL_CUES = 5_000

data class DrmXPresentation(
    val poster: String? = null,
    val thumbnails: List<DrmXThumbnailCue> = emptyList(),
) {
    /**
     * A null poster or an empty thumbnail list is taken from previous, so an empty list cannot
     * clear earlier thumbnails.
     */
    fun fillingMissingFrom(previous: DrmXPresentation): DrmXPresentation {
        return copy(
            poster = poster ?: previous.poster,
            thumbnails = thumbnails.ifEmpty { previous.thumbnails },
        )
    }

    fun thumbnailAt(positionMs: Long): DrmXThumbnailCue? {
        // End is exclusive: at 5,000 ms a 0–5,000 cue misses and a 5,000–8,000 cue matches;
        // positions in gaps give null.
        return thumbnails.firstOrNull { positionMs in it.startMs until it.endMs }
    }

    companion object {
        fun fromJson(value: JSONObject?): DrmXPresentation {
            if (value == null) return DrmXPresentation()
            val array = value.optJSONArray("thumbnails")
            val thumbnails = mutableListOf<DrmXThumbnailCue>()
            var previousEndMs = 0L
            if (array != null && array.length() <= MAX_THUMBNAIL_CUES) {
                for (position in 0 until array.length()) {
                    val cue = array.optJSONObject(position) ?: continue
                    val startSeconds = cue.optDouble("start", Double.NaN)
                    val endSeconds = cue.optDouble("end", Double.NaN)
                    val url = previewUrl(cue.optString("url")) ?: continue
                    if (!startSeconds.isFinite() || !endSeconds.isFinite()) continue
                    if (startSeconds < 0 || endSeconds <= startSeconds ||
                        endSeconds > MAX_THUMBNAIL_SECONDS
                    ) {
                        continue
                    }
                    val startMs = (startSeconds * 1_000).toLong()
                    // Conversion truncates, so 1.0001 s and 1.0009 s both become 1,000 ms; the
                    // check below then rejects such a cue.
                    val endMs = (endSeconds * 1_000).toLong()
                    // Cues must be ordered and must not overlap the last accepted one.
                    if (startMs < previousEndMs || endMs <= startMs) continue
                    thumbnails += DrmXThumbnailCue(startMs, endMs, url)
                    previousEndMs = endMs
                }
            }
            // Falls back to posterUrl when poster is absent or fails previewUrl.
            return DrmXPresentation(
                poster = previewUrl(value.optString("poster"))
                    ?: previewUrl(value.optString("posterUrl")),
                thumbnails = thumbnails,
            )
        }
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            // The poster is validated again on output; cue URLs are written as stored.
            previewUrl(poster)?.let { put("poster", it) }
            put("thumbnails", JSONArray(thumbnails.map { cue ->
                JSONObject()
                    .put("start", cue.startMs / 1_000.0)
                    .put("end", cue.endMs / 1_000.0)
                    .put("url", cue.url)
            }))
        }
    }
}

/** Returns the value if it is an HTTPS URL with a host and no user info or fragment; returns `null` otherwise. */
internal fun previewUrl(value: String?): String? = runCatching {
    // Blank, over-long, space or control-character input is rejected before parsing; URI throws on
    // bad syntax, which runCatching turns into null.
    if (value.isNullOrBlank() || value.length > 4096 || value.any { it.code <= 0x20 }) return null
    val uri = URI(value)
    if (
        uri.scheme == "https" &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.fragment == null
    ) value else null
}.getOrNull()

/** Reads a stream, failing once more than [limit] bytes have been read. */
internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so exactly limit bytes succeed and one byte more throws
        // IllegalArgumentException.
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
