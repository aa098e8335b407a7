/*
 * Tracks ad events for the current media key. start opens a fresh record, accept filters later
 * events against it, and reset clears everything so accept rejects events until the next start.
 */
package com.bradavio.drmx.player

/** A media identity permits one start, one terminal event, and each progress milestone once. */
internal class DrmXAdEventLedger {
    private var identity: String? = null
    private var terminal = false
    private val progress = mutableSetOf<String>()

    fun start(key: String): Boolean {
        if (identity == key) return false
        identity = key
        terminal = false
        progress.clear()
        return true
    }

    fun accept(name: String): Boolean {
        if (identity == null || terminal) return false
        if (name == "adcomplete" || name == "adskip") {
            terminal = true
            return true
        }
        // For the listed milestones, add returns false on a repeat. Names outside the set pass
        // every time until a terminal event.
        return if (name in setOf("adimpression", "adfirstquartile", "admidpoint", "adthirdquartile")) {
            progress.add(name)
        } else true
    }

    fun reset() {
        identity = null
        terminal = false
        progress.clear()
    }
}
