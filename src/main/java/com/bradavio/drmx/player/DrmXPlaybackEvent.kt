/*
 * Holds one playback event for a content item; the timestamp defaults to wall-clock milliseconds
 * at construction.
 */
package com.bradavio.drmx.player

data class DrmXPlaybackEvent(
    val name: String,
    val contentId: String,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val isLive: Boolean,
    val isOffline: Boolean,
    val timestampMs: Long = System.currentTimeMillis(),
    val errorCode: String? = null
)
