/*
 * Pairs transcript text with a start time in milliseconds, without an end.
 */
package com.bradavio.drmx.player

data class DrmXTranscriptCue(val startMs: Long, val text: String)
