/*
 * Holds a provisioning relay URL and a copy of the extra request headers, and validates both in
 * init so that invalid input throws during construction.
 */
package com.bradavio.drmx.player

import java.net.URI

/** Relay endpoint and customer authentication headers used for provisioning. */
class DrmXProvisioningConfiguration(
    val relayUrl: String,
    customerAuthenticationHeaders: Map<String, String> = emptyMap()
) {
    val customerAuthenticationHeaders: Map<String, String> =
        customerAuthenticationHeaders.toMap()

    init {
        val uri = URI(relayUrl)
        require(
            uri.scheme == "https" &&
                uri.host != null &&
                uri.userInfo == null &&
                uri.fragment == null
        )
        // A header name must be 1 to 64 ASCII letters, digits or hyphens, and a value may hold
        // anything except CR or LF.
        require(customerAuthenticationHeaders.all { (name, value) ->
            name.matches(Regex("[A-Za-z0-9-]{1,64}")) &&
                !value.contains('\r') &&
                !value.contains('\n')
        })
    }
}
