/*
 * IOException raised when a downloaded license can't play offline until it is recovered online.
 */
package com.bradavio.drmx.player

import java.io.IOException

class DrmXOfflineLicenseUnavailable :
    IOException("The downloaded license needs online recovery.")
