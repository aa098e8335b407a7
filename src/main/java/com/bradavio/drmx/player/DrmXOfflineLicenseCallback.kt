package com.bradavio.drmx.player

internal interface DrmXOfflineLicenseCallback {
    /**
     * Takes Any, so each implementation decides which result types it accepts.
     */
    fun complete(result: Any)
}
