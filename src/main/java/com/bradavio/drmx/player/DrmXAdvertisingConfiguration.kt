/*
 * Validates an ad setup made of a tag type, an HTTPS tag URL and a play frequency. The constructor
 * throws IllegalArgumentException when any rule fails, while parse applies the same rules to JSON
 * and returns null instead of throwing, only building the object once every check has passed.
 */
package com.bradavio.drmx.player

import java.net.URI
import org.json.JSONObject

data class DrmXAdvertisingConfiguration @JvmOverloads constructor(
    val type: String,
    val tagUrl: String,
    val frequency: String = "every-video"
) {
    init {
        // URI throws URISyntaxException on a malformed tag before require runs, so such input
        // fails with that exception rather than IllegalArgumentException.
        val parsed = URI(tagUrl)
        // Any character at or below space, a backslash, DEL, a user-info part or a fragment makes
        // the URL fail.
        require(
            type in listOf("vast", "vmap") &&
                frequency in listOf("every-video", "once-per-opening") &&
                tagUrl.length <= 4096 &&
                tagUrl.all { it > ' ' && it != '\\' && it.code != 0x7f } &&
                parsed.scheme == "https" &&
                !parsed.host.isNullOrBlank() &&
                parsed.userInfo == null &&
                parsed.fragment == null
        )
    }

    companion object {
        fun parse(value: JSONObject?): DrmXAdvertisingConfiguration? {
            // A missing, null or false "enabled" flag gives null, as does a missing "tag" object.
            if (value?.optBoolean("enabled") != true) return null
            val tag = value.optJSONObject("tag") ?: return null
            val type = tag.optString("type")
            val url = tag.optString("url")
            if (type !in listOf("vast", "vmap") || url.length > 4096) return null
            if (url.any { it.code <= 0x20 || it == '\\' || it.code == 0x7f }) return null
            // runCatching turns a URI parse failure into null, so a malformed URL gives null here
            // instead of an exception.
            val parsed = runCatching { URI(url) }.getOrNull() ?: return null
            // If frequency is absent it becomes "every-video". Any value other than the two
            // allowed ones makes the whole result null.
            val frequency = value.optString("frequency", "every-video")
            if (
                parsed.scheme != "https" ||
                parsed.host.isNullOrBlank() ||
                parsed.userInfo != null ||
                parsed.fragment != null ||
                frequency !in listOf("every-video", "once-per-opening")
            ) {
                return null
            }
            return DrmXAdvertisingConfiguration(type, url, frequency)
        }
    }
}
