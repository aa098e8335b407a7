/*
 * A named player action, validated as soon as it is constructed.
 */
package com.bradavio.drmx.player

data class DrmXPlayerAction(val id: String, val label: String) {
    init {
        // The id must be 1–64 letters, digits, hyphens or underscores, and the label nonblank and
        // at most 120 characters; otherwise IllegalArgumentException is thrown.
        require(Regex("[-a-zA-Z0-9_]{1,64}").matches(id) && label.isNotBlank() && label.length <= 120)
    }
}
