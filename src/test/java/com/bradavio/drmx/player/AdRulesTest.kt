/*
 * Exercises three small ad-rule objects in isolation, with no player involved. The event ledger
 * refuses every event until start opens an ad, passes each milestone once per ad and closes the ad
 * on a terminal event. The opening object decides whether an ad configuration may be requested
 * again in the current app opening. The watch clock adds up playing time from timestamped samples.
 */
package com.bradavio.drmx.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Ad event de-duplication, once-per-opening ad requests and the watch-time clock. */
class AdRulesTest {
    /**
     * Impression and quartile events pass once per ad and pause may repeat. After complete or
     * skip, nothing passes until a new start with a different key. Reset clears everything, so a
     * key that was already used can start again.
     */
    @Test
    fun ledgerPassesOneStartOneTerminalAndEachMilestoneOnce() {
        val ledger = DrmXAdEventLedger()
        assertFalse(ledger.accept("adimpression"))
        assertTrue(ledger.start("break:1:ad"))
        assertTrue(ledger.accept("adimpression"))
        assertFalse(ledger.start("break:1:ad"))
        assertFalse(ledger.accept("adimpression"))
        assertTrue(ledger.accept("adfirstquartile"))
        assertFalse(ledger.accept("adfirstquartile"))
        assertTrue(ledger.accept("adpause"))
        assertTrue(ledger.accept("adpause"))
        assertTrue(ledger.accept("adcomplete"))
        assertFalse(ledger.accept("adskip"))
        assertFalse(ledger.accept("adresume"))

        assertTrue(ledger.start("break:2:ad"))
        assertTrue(ledger.accept("adimpression"))
        assertTrue(ledger.accept("adskip"))
        assertFalse(ledger.accept("admidpoint"))
        // After reset, events are refused again until a fresh start.
        ledger.reset()
        assertFalse(ledger.accept("adclick"))
        assertTrue(ledger.start("break:2:ad"))
        assertTrue(ledger.accept("adimpression"))
    }

    @Test
    fun oncePerOpeningTagIsRequestedAgainOnlyAfterFailureOrANewOpening() {
        val opening = DrmXAdOpening()
        val every = DrmXAdvertisingConfiguration("vast", "https://ads.example/t")
        val once = DrmXAdvertisingConfiguration("vmap", "https://ads.example/t", "once-per-opening")
        // A fresh opening is not a return to the foreground.
        assertFalse(opening.foreground())
        assertTrue(opening.accept(once))
        assertFalse(opening.accept(once))
        assertTrue(opening.accept(every))
        assertTrue(opening.accept(every))
        // A failure frees a once-per-opening tag to be requested again.
        opening.failed()
        assertTrue(opening.accept(once))

        // Leaving for an ad click-through keeps the same opening, so the tag stays spent. A plain
        // background followed by foreground (true once) starts a new opening.
        opening.background(adClickThrough = true)
        assertFalse(opening.foreground())
        assertFalse(opening.accept(once))
        opening.background(adClickThrough = false)
        assertTrue(opening.foreground())
        assertFalse(opening.foreground())
        assertTrue(opening.accept(once))
        assertFalse(opening.accept(once))
    }

    /**
     * Credit comes from the previous sample's playing flag. The 1 000 → 9 000 gap of 8 s is capped
     * to 5, giving 6.0. The gap after a paused sample earns nothing. A backwards step to 19 000
     * earns nothing but becomes the new base, so 19 500 adds 0.5.
     */
    @Test
    fun watchClockCreditsPlayingGapsCappedAtFiveSeconds() {
        val clock = DrmXWatchClock()
        assertEquals(0.0, clock.sample(0, true), 0.0)
        assertEquals(1.0, clock.sample(1_000, true), 0.0)
        assertEquals(6.0, clock.sample(9_000, false), 0.0)
        assertEquals(6.0, clock.sample(20_000, true), 0.0)
        assertEquals(6.0, clock.sample(19_000, true), 0.0)
        assertEquals(6.5, clock.sample(19_500, false), 0.0)
        assertEquals(6.5, clock.seconds, 0.0)
    }
}
