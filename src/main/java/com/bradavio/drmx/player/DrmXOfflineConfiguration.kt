/*
 * Holds timing for offline license renewal, in seconds, and validates it on construction.
 */
package com.bradavio.drmx.player

data class DrmXOfflineConfiguration(
    val autoRenewWhenOnline: Boolean = true,
    val renewBeforeSeconds: Long = 86_400,
    val retryIntervalSeconds: Long = 300,
) {
    init {
        // require throws IllegalArgumentException; the renewal lead may span 0 to 365 days, and
        // the retry interval one minute to one day.
        require(renewBeforeSeconds in 0..31_536_000)
        require(retryIntervalSeconds in 60..86_400)
    }
}
