/*
 * Receives the outcome of an offline session request as one Result, success or failure.
 */
package com.bradavio.drmx.player

internal interface OfflineLicenseSessionCallback {
    fun complete(result: Result<OfflineLicenseSession>)
}
