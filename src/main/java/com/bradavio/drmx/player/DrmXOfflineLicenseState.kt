/*
 * Lifecycle states of an offline license; renewal checks always renew EXPIRED and never RELEASED.
 */
package com.bradavio.drmx.player

enum class DrmXOfflineLicenseState { STORED, USABLE, EXPIRED, RELEASED }
