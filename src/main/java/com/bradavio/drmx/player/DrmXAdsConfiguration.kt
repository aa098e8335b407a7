package com.bradavio.drmx.player

/** Advertising defaults; every timeout must lie between 1 and 30 seconds. */
data class DrmXAdsConfiguration(
    val defaultTag: DrmXAdvertisingConfiguration? = null,
    val vastLoadTimeoutMs: Int = 5_000,
    val mediaLoadTimeoutMs: Int = 8_000,
    val preloadTimeoutMs: Int = 8_000,
    val continueOnError: Boolean = true
) {
    init {
        // Bounds are inclusive. Values like 500 or 31000 make construction throw
        // IllegalArgumentException.
        require(listOf(vastLoadTimeoutMs, mediaLoadTimeoutMs, preloadTimeoutMs).all { it in 1_000..30_000 })
    }
}
