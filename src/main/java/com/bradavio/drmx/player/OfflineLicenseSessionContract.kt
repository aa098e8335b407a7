/*
 * Fixed values every accepted response must carry: contract version 1 and playback mode offline.
 */
package com.bradavio.drmx.player

internal object OfflineLicenseSessionContract {
    const val VERSION = 1
    const val OFFLINE = "offline"
}
