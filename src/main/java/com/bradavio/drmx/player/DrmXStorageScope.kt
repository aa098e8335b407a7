package com.bradavio.drmx.player

import java.net.URI
import java.security.MessageDigest

/**
 * Creates a storage identity from an HTTPS endpoint, a tenant and a viewer.
 *
 * The endpoint must not contain credentials, a query or a fragment, and
 * tenant and viewer values must be non-blank and at most 200 characters.
 */
object DrmXStorageScope {
    @JvmStatic
    fun create(
        endpoint: String,
        tenantId: String,
        viewerId: String,
    ): String {
        val uri = URI(endpoint)
        require(
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.fragment == null &&
                uri.query == null
        )
        require(listOf(tenantId, viewerId).all { it.isNotBlank() && it.length <= 200 })
        // Each component gets a prefix with its UTF-8 byte length, so boundaries stay distinct:
        // "ab","c" gives "2:ab1:c" but "a","bc" gives "1:a2:bc".
        val canonical = listOf(uri.normalize().toASCIIString(), tenantId, viewerId)
            .joinToString("") { component ->
                "${component.toByteArray(Charsets.UTF_8).size}:$component"
            }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
        // The SHA-256 digest is 32 bytes, so the result is "v1." plus 64 lowercase hex digits.
        return "v1." + digest.joinToString("") { "%02x".format(it) }
    }
}
