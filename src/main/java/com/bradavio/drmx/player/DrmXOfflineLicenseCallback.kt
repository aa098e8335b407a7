package com.bradavio.drmx.player

interface DrmXOfflineLicenseCallback {
    /**
     * Delivers either the license information or the failure through one Result.
     */
    fun complete(result: Result<DrmXOfflineLicenseInfo>)
}
