/*
 * Turns a branding JSON object into DrmXPlayerBranding, and toJson writes it back. A missing
 * object or disabled customization yields default branding; otherwise only known modes, vetted
 * logo URLs and bounded plain labels survive.
 */
package com.bradavio.drmx.player

import java.io.IOException
import java.net.URI
import org.json.JSONException
import org.json.JSONObject

object PlaybackSessionContract {
    const val VERSION = 1
    const val STREAMING = "streaming"
}

@Throws(IOException::class)
internal fun parsePlayerBranding(brand: JSONObject?): DrmXPlayerBranding {
    if (brand == null || !brand.optBoolean("canCustomize", false)) return DrmXPlayerBranding()
    val modes = listOf("default", "hidden", "custom")
    // Matching is case-sensitive, so a value like "Custom" falls back to "default".
    val mode = brand.optString("mode", "default").takeIf { it in modes } ?: "default"
    // Only short absolute HTTPS URLs with a host and no user info or fragment are accepted.
    val logoUrl = brand.optString("logoUrl").takeIf { value ->
        runCatching {
            val uri = URI(value)
            // A string that URI cannot parse throws inside runCatching and counts as no logo.
            value.length <= 2048 &&
                uri.scheme == "https" &&
                uri.host != null &&
                uri.userInfo == null &&
                uri.fragment == null
        }.getOrDefault(false)
    }
    // A custom mode without an accepted logo is downgraded to "default".
    return DrmXPlayerBranding(
        canCustomize = true,
        mode = if (mode == "custom" && logoUrl == null) "default" else mode,
        logoUrl = logoUrl,
        // Strip control characters so overlay text cannot expand into multiline UI.
        label = brand.optString("label", "DRM-X 6.0")
            .filterNot(Char::isISOControl)
            .take(80)
    )
}

@Throws(JSONException::class)
internal fun DrmXPlayerBranding.toJson(): JSONObject {
    // A missing logo is written as JSONObject.NULL, so the key is kept.
    return JSONObject()
        .put("canCustomize", canCustomize)
        .put("mode", mode)
        .put("logoUrl", logoUrl ?: JSONObject.NULL)
        .put("label", label)
}
