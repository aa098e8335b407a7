/*
 * Tests quality reporting through the shared player harness. The first test plays one item to the
 * end, collects the DrmXQualitySample values emitted through onQuality, and checks them. It then
 * posts them through DrmXQualityUploader and compares the backend's report with the last sample.
 * The other two tests drive DrmXQualityQueue and DrmXQualityAccumulator directly with explicit
 * millisecond timestamps, which keeps their timing rules deterministic.
 */
package com.bradavio.drmx.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** L11: quality samples from DrmXPlayer, the per-playback queue and the HTTPS uploader. */
class QualityJobTest : PlayerJobTest() {
    /**
     * Only the playback id and sequence vary between samples. All flags and counters are false,
     * null or zero.
     */
    private fun sample(id: String, sequence: Long) =
        DrmXQualitySample(id, sequence, "c", "android", "1", false, false, false, null, 0, 0, 0, 0, 0, 0)

    @Test
    fun aPlaybackToTheEndIsSampledAndUploaded() {
        val samples = mutableListOf<DrmXQualitySample>()
        val player = newPlayer()
        player.onQuality = { samples += it }
        player.open(WAYMAKER)
        await("ended sample") { samples.any { it.ended } }
        val first = samples.first()
        // The first sample is emitted before playback starts, so it carries no startup time.
        assertFalse(first.started)
        assertNull(first.startupMs)
        val last = samples.last()
        assertTrue(last.started && last.completed && last.ended)
        // The last sample marks a completed, ended playback with a measured startup time and at
        // least 3 s of content watched.
        assertTrue(last.startupMs != null && last.contentWatchMs >= 3_000)
        assertEquals(0, last.errorCount)
        assertEquals(1, samples.map { it.playbackId }.distinct().size)
        // Samples arrive in increasing sequence order and all belong to one playback id.
        assertEquals(samples.sortedBy { it.sequence }, samples)

        val uploader = DrmXQualityUploader("${backend.root}/api/drmx/quality") { "viewer-token" }
        samples.forEach(uploader::submit)
        // The report is awaited after close. The backend receives one report holding a single
        // sample, identical in JSON to the last one emitted.
        uploader.close()
        await("report") { backend.qualityReports.isNotEmpty() }
        val posted = backend.qualityReports.single().getJSONArray("samples")
        assertEquals(1, posted.length())
        assertEquals(last.toJson().toString(), posted.getJSONObject(0).toString())
    }

    @Test
    fun theQueueKeepsTheLatestSampleAndRetriesABoundedNumberOfTimes() {
        val queue = DrmXQualityQueue()
        queue.offer(sample("a", 2), 0)
        // An offer with a lower sequence for the same playback is ignored, so the batch holds
        // sequence 2.
        queue.offer(sample("a", 1), 0)
        val flushing = queue.batch()
        assertEquals(listOf(2L), flushing.map { it.sequence })
        queue.offer(sample("a", 3), 10)
        // Sequence 3 arrived while 2 was in flight. A successful finish removes 2 but keeps the
        // newer 3.
        queue.finish(flushing, true, 20)
        assertEquals(listOf(3L), queue.batch().map { it.sequence })
        repeat(2) { queue.finish(queue.batch(), false, 30) }
        assertEquals(1, queue.batch().size)
        queue.finish(queue.batch(), false, 40)
        // The third failed attempt drops the sample, while two failures still keep it queued.
        assertTrue(queue.batch().isEmpty())
        queue.offer(sample("b", 1), 0)
        queue.finish(queue.batch(), false, 120_000)
        // A sample offered at 0 whose first failure comes at 120 000 is dropped at once, so age
        // limits retries as well as the attempt count.
        assertTrue(queue.batch().isEmpty())
        (1..21).forEach { queue.offer(sample("p$it", 1), 0) }
        // With 21 playbacks offered, p1, the oldest, has been pushed out.
        assertEquals("p2", queue.batch().first().playbackId)
    }

    @Test
    fun rebufferingCountsOnlyOutsideSeeksAdsAndHostStops() {
        var sequence = 0L
        // Each event gets the next sequence number, so the copy with sequence 3 later counts as
        // already seen.
        fun event(name: String, category: String = "content") =
            DrmXReportEvent("p", ++sequence, "android", category, name, "c", 0.0, 0.0, 0.0)
        val quality = DrmXQualityAccumulator(event("authorizing"), 0)
        // Startup is measured from the authorizing event at 0 to play at 1 500.
        quality.accept(event("play"), 1_500)
        quality.accept(event("bufferstart"), 2_000)
        quality.accept(event("bufferend"), 62_000)
        quality.accept(event("seek"), 63_000)
        // Buffering that starts inside a seek is not counted as rebuffering.
        quality.accept(event("bufferstart"), 63_000)
        quality.accept(event("seekend"), 64_000)
        quality.accept(event("adbreakstart", "ad"), 64_000)
        // Buffering inside an ad break is not counted either.
        quality.accept(event("bufferstart"), 64_000)
        quality.accept(event("adbreakend", "ad"), 66_000)
        // accept returns false for an event whose sequence was already seen, and the event is
        // ignored.
        assertFalse(quality.accept(event("bufferstart").copy(sequence = 3), 66_000))
        quality.accept(event("complete"), 66_000)
        quality.accept(event("stop"), 66_000)
        val sample = quality.snapshot(66_000)
        assertEquals(1_500L, sample.startupMs)
        // The 60 s stall counts at most 5 s; the seek and the ad break count nothing.
        assertEquals(5_000L, sample.rebufferMs)
        assertTrue(sample.completed && sample.ended)
    }
}
