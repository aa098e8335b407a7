/*
 * Folds one playback's ordered report events into a DrmXQualitySample that counts startup,
 * rebuffer and watched time, ad starts, ad errors and errors. Each accepted event first advances
 * the clock. Elapsed time goes to startup until the first content play, then to rebuffering while
 * buffering outside a seek. Time that is ended, suspended or inside an ad break counts for
 * neither. snapshot also advances the clock and bumps the sample sequence that the queue uses for
 * ordering.
 */
package com.bradavio.drmx.player

/** Aggregates raw player events into quality sample counters. */
class DrmXQualityAccumulator(event: DrmXReportEvent, now: Long) {
    private var value = DrmXQualitySample(
        event.playbackId, 0L, event.contentId, event.platform, "1.0.0-beta.16",
        false, false, false, null, 0L, 0L, 0L, 0, 0, 0
    )
    private var sourceSequence = 0L
    private var last = now
    private var startup = 0L
    private var buffering = false
    private var seeking = false
    private var inAd = false
    var suspended = false

    fun advance(now: Long) {
        // Gaps are clamped to 0–5000 ms, so a clock going backwards adds nothing and a long stall
        // between calls adds at most 5 s; for example, last 1000 and now 9000 gives 5000.
        val delta = (now - last).coerceIn(0L, 5_000L)
        last = now
        if (value.ended || suspended || inAd) return
        if (!value.started) startup += delta
        else if (buffering && !seeking) value = value.copy(rebufferMs = value.rebufferMs + delta)
    }

    fun accept(event: DrmXReportEvent, now: Long): Boolean {
        // Duplicate or out-of-order events (sequence not above the last accepted one) and every
        // event after stop are rejected with false.
        if (value.ended || event.sequence <= sourceSequence) return false
        advance(now)
        sourceSequence = event.sequence
        // Non-finite positions count as nothing watched
        val watched = if (event.watchedSeconds.isFinite()) {
            (event.watchedSeconds * 1000.0).toLong().coerceAtLeast(0L)
        } else 0L
        if (event.category == "ad") {
            // Watched times keep the largest value seen, so a lower position after a rewind does
            // not shrink them.
            value = value.copy(adWatchMs = maxOf(value.adWatchMs, watched))
            when (event.name) {
                "adbreakstart" -> { inAd = true; buffering = false }
                "adbreakend" -> inAd = false
                "adstart" -> value = value.copy(adStarts = value.adStarts + 1)
                "aderror" -> value = value.copy(adErrors = value.adErrors + 1)
            }
        } else {
            value = value.copy(contentWatchMs = maxOf(value.contentWatchMs, watched))
            when (event.name) {
                "play" -> {
                    if (!value.started) value = value.copy(started = true, startupMs = startup)
                    buffering = false; seeking = false
                }
                "bufferstart" -> if (value.started && !seeking) buffering = true
                "seek" -> seeking = true
                "seekend" -> seeking = false
                "complete" -> if (value.started) value = value.copy(completed = true)
                "stop" -> value = value.copy(ended = true)
                "error" -> value = value.copy(errorCount = value.errorCount + 1)
            }
            if (event.name == "bufferend" || event.name == "pause" || event.name == "seek" ||
                event.name == "seekend" || event.name == "complete" || event.name == "stop" ||
                event.name == "error") buffering = false
        }
        return true
    }

    fun snapshot(now: Long): DrmXQualitySample {
        advance(now)
        value = value.copy(sequence = value.sequence + 1)
        return value
    }
}
