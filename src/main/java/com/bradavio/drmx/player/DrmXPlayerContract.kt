/*
 * Builds the capability report for one of three accepted platform strings; the capabilities object
 * stamps it with VERSION.
 */
package com.bradavio.drmx.player

/** Reports the player capabilities for a supported Android platform. */
object DrmXPlayerContract {
    const val VERSION = 1

    fun capabilities(clientPlatform: String = "android"): DrmXPlayerCapabilities {
        // Any other platform string throws IllegalArgumentException with this message.
        require(clientPlatform in listOf("android", "android-tv", "fire-tv")) { "Unsupported Android SDK platform" }
        // Only "android" appends "offline", so "fire-tv" gets 13 features and "android" gets 14.
        val features = listOf(
            "transport", "playlist", "audio", "captions", "quality", "speed",
            "chapters", "transcript", "thumbnails", "csai", "live", "qualityReporting", "customUi",
        ) + if (clientPlatform == "android") listOf("offline") else emptyList()
        return DrmXPlayerCapabilities(clientPlatform, features)
    }
}
