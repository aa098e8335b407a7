/*
 * One playlist entry: content id, title and type (default "vod"), plus chapters, transcript cues,
 * presentation and optional advertising settings.
 */
package com.bradavio.drmx.player

data class DrmXPlaylistItem(
    val contentId: String,
    val title: String,
    val contentType: String = "vod",
    val chapters: List<DrmXChapter> = emptyList(),
    val transcript: List<DrmXTranscriptCue> = emptyList(),
    val presentation: DrmXPresentation = DrmXPresentation(),
    val advertising: DrmXAdvertisingConfiguration? = null,
)
