/*
 * Offline delegate that can also renew a stored license, reporting the outcome through completion
 * and returning a nullable AutoCloseable handle.
 */
package com.bradavio.drmx.player

interface DrmXOfflineRenewalDelegate : DrmXOfflineDelegate {
    val canRenew: Boolean

    fun renew(
        item: DrmXPlaylistItem,
        configuration: DrmXOfflineConfiguration,
        force: Boolean,
        completion: (Result<Unit>) -> Unit
    ): AutoCloseable?
}
