/*
 * Declares offline content operations: state and download checks by content id, starting a
 * download, and asynchronous open and remove that report back through a Result callback.
 */
package com.bradavio.drmx.player

interface DrmXOfflineDelegate {
    fun state(contentId: String): String
    fun isDownloaded(contentId: String): Boolean
    fun download(item: DrmXPlaylistItem)
    fun open(item: DrmXPlaylistItem, completion: (Result<DrmXOfflinePlayback>) -> Unit): AutoCloseable
    fun remove(item: DrmXPlaylistItem, completion: (Result<Unit>) -> Unit)
}
