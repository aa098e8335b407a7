package com.bradavio.drmx.player

/** Authorization provider supplied by the app. */
interface DrmXAuthenticationProvider {
    /** Returns a handle that cancels the pending authorization. */
    fun authorize(
        item: DrmXPlaylistItem,
        completion: (Result<Map<String, String>>) -> Unit
    ): AutoCloseable
}
