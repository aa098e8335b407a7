/*
 * Holds one chapter marker: its start in milliseconds and its title.
 */
package com.bradavio.drmx.player

data class DrmXChapter(
    val startMs: Long,
    val title: String,
)
