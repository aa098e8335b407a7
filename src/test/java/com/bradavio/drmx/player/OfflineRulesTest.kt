/*
 * Checks pure rules with no device or backend. One test covers how a stored offline licence's
 * remaining durations map to a DrmXOfflineLicenseState, and when DrmXOfflineRenewalPolicy calls it
 * due. The other covers how DrmXDownloadSelection picks the offline playlist from the downloaded
 * ids.
 */
package com.bradavio.drmx.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** When an offline licence counts as usable or due for renewal, and which items play offline. */
class OfflineRulesTest {
    private val stored = StoredOfflineLicense(
        "o1", "c1", "https://cdn.example/m.mpd", "https://lic.example/wv", 720, listOf("HD"),
        "ks-1".toByteArray(), 1L, 2L,
    )

    @Test
    fun licenceStateAndRenewalFollowRemainingDurations() {
        // With no duration information the state is STORED, and such a licence is not due for
        // renewal.
        val unknown = stored.toInfo(null)
        assertEquals(DrmXOfflineLicenseState.STORED, unknown.state)
        assertNull(unknown.licenseDurationRemainingSeconds)
        assertFalse(DrmXOfflineRenewalPolicy.needsRenewal(unknown))
        // Either duration at zero makes the licence EXPIRED.
        assertEquals(DrmXOfflineLicenseState.EXPIRED, stored.toInfo(LicenseDurations(10, 0)).state)
        assertEquals(DrmXOfflineLicenseState.EXPIRED, stored.toInfo(LicenseDurations(0, 10)).state)

        fun due(license: Long, playback: Long, before: Long = 86_400) =
            DrmXOfflineRenewalPolicy.needsRenewal(stored.toInfo(LicenseDurations(license, playback)), before)
        // Renewal is due once either remaining duration is at or below the lead time: licence
        // 86_401 s is not due, 86_400 s is; playback 3_600 s makes it due even with licence time
        // to spare.
        assertFalse(due(86_401, 90_000))
        assertTrue(due(86_400, 90_000))
        assertTrue(due(90_000, 3_600))
        assertTrue(due(0, 0))
        // A zero lead time with 1 s left is not due, and a negative lead time is rejected.
        assertFalse(due(1, 1, before = 0))
        assertThrows(IllegalArgumentException::class.java) { due(1, 1, before = -1) }
        val released = stored.toInfo(LicenseDurations(0, 0)).copy(state = DrmXOfflineLicenseState.RELEASED)
        // Explicit states override durations: RELEASED is never due, even at zero, and EXPIRED is
        // due even with unknown durations.
        assertFalse(DrmXOfflineRenewalPolicy.needsRenewal(released))
        val expired = unknown.copy(state = DrmXOfflineLicenseState.EXPIRED)
        assertTrue(DrmXOfflineRenewalPolicy.needsRenewal(expired))
    }

    @Test
    fun offlinePlaylistKeepsDownloadedVodInOrder() {
        val items = listOf(
            DrmXPlaylistItem("a", "A"), DrmXPlaylistItem("b", "B", "live"),
            DrmXPlaylistItem("c", "C"), DrmXPlaylistItem("d", "D"),
        )
        // Playlist order wins over set order, undownloaded "c" is dropped, and "b" is dropped
        // despite being downloaded because it was built with "live" as its third argument.
        assertEquals(
            listOf("a", "d"),
            DrmXDownloadSelection.offlinePlaylist(items, setOf("d", "b", "a")).map { it.contentId },
        )
    }
}
