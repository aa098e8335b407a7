/*
 * Immutable value bundling DRM settings; only the license token and certificate URL may be null.
 */
package com.bradavio.drmx.player

data class PlaybackDrmConfiguration(
    val system: String,
    val licenseServerUrl: String,
    val drmLicenseToken: String?,
    val tokenType: String,
    val fairPlayCertificateUrl: String?,
    val integrationMode: String,
    val authorization: PlaybackAuthorization
)
