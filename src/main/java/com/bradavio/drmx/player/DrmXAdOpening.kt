package com.bradavio.drmx.player

/** Prevents one foreground from reloading and replaying an unchanged opening tag. */
internal class DrmXAdOpening {
    private var requested = false
    private var newOpeningPending = false

    fun background(adClickThrough: Boolean) {
        // Coming back from an ad click-through does not count as a new opening.
        newOpeningPending = !adClickThrough
    }

    /** Returns whether a new opening may be requested after a foreground transition. */
    fun foreground(): Boolean {
        if (!newOpeningPending) return false
        newOpeningPending = false
        requested = false
        return true
    }

    fun accept(configuration: DrmXAdvertisingConfiguration): Boolean {
        // Only the once-per-opening frequency is limited.
        if (configuration.frequency != "once-per-opening") return true
        if (requested) return false
        requested = true
        return true
    }

    fun failed() {
        // After a failure, this opening may request again.
        requested = false
    }
}
