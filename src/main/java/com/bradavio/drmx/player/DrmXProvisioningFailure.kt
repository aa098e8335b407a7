/*
 * Wraps a failed Widevine provisioning request in an IOException that carries its route and
 * elapsed time. It sorts the failure into a reason by scanning the cause chain, where an HTTP
 * status takes precedence over timeout, DNS and TLS causes.
 */
package com.bradavio.drmx.player

import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Translates Media3 provisioning exceptions without persisting response content. */
class DrmXProvisioningFailure(
    val route: String,
    val elapsedMs: Long,
    cause: Throwable
) : IOException("Widevine provisioning transport failed", cause) {
    /**
     * take(12) bounds the scan even when a cause chain loops.
     */
    private val causes = generateSequence(cause) { it.cause }.take(12).toList()

    val httpStatus: Int? = causes
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()
        ?.responseCode

    val reason: String = when {
        httpStatus == 401 || httpStatus == 403 -> "authentication"
        httpStatus == 429 -> "rate_limited"
        httpStatus != null -> "http"
        causes.any { it is SocketTimeoutException } -> "timeout"
        causes.any { it is UnknownHostException } -> "dns"
        causes.any { it is SSLException } -> "tls"
        else -> "network"
    }
}
