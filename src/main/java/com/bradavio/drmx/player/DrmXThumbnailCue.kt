/*
 * Holds a thumbnail URL with start and end times in milliseconds.
 */
package com.bradavio.drmx.player

data class DrmXThumbnailCue(val startMs: Long, val endMs: Long, val url: String)
