/*
 * Describes one selectable track: identity, label, selection and availability flags, plus optional
 * details.
 */
package com.bradavio.drmx.player

data class DrmXTrackChoice(
    val id: String,
    val label: String,
    val selected: Boolean,
    val available: Boolean,
    val unavailableReason: String? = null,
    val height: Int? = null,
    val language: String? = null,
)
