/*
 * Keeps at most one pending sample per playback, the newest by sequence, for sending in batches;
 * batch copies the current samples and finish settles them after the send. A success removes only
 * entries not replaced in the meantime. A failure drops an entry on its third failure or 120 s
 * after it was first queued.
 */
package com.bradavio.drmx.player

/** Bounded per-playback latest-sample queue with bounded failed-flush retry. */
class DrmXQualityQueue {
    private data class Entry(
        val sample: DrmXQualitySample,
        val created: Long,
        var failures: Int
    )
    private val pending = LinkedHashMap<String, Entry>()

    @Synchronized
    fun offer(sample: DrmXQualitySample, now: Long) {
        val previous = pending[sample.playbackId]
        /**
         * Stale sequences are ignored; a replacement keeps the first creation time and failure
         * count, so the retry limits span replacements.
         */
        if (previous != null && previous.sample.sequence >= sample.sequence) return
        pending[sample.playbackId] = Entry(
            sample,
            previous?.created ?: now,
            previous?.failures ?: 0
        )
        if (pending.size > 20) pending.remove(pending.keys.first())
    }

    @Synchronized fun batch(): List<DrmXQualitySample> = pending.values.map { it.sample }

    @Synchronized
    fun finish(batch: List<DrmXQualitySample>, success: Boolean, now: Long) {
        for (sample in batch) {
            val current = pending[sample.playbackId] ?: continue
            if (success) {
                if (current.sample.sequence == sample.sequence) pending.remove(sample.playbackId)
                continue
            }
            current.failures += 1
            if (current.failures >= 3 || now - current.created >= 120_000L) {
                pending.remove(sample.playbackId)
            }
        }
    }

    @Synchronized fun clear() = pending.clear()
}
