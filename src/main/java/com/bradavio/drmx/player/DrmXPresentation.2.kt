package com.bradavio.drmx.player

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI

/// Returns the value if it is an HTTPS URL with a host and no user info or fragment; returns `null` otherwise.
internal fun previewUrl(value: String?): String? = runCatching {
    // Spaces and control characters are rejected before parsing, and so is anything over 4096
    // characters.
    if (value.isNullOrBlank() || value.length > 4096 || value.any { it.code <= 0x20 }) return null
    val uri = URI(value)
    if (
        uri.scheme == "https" &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.fragment == null
    ) value else null
}.getOrNull()

/// Reads a stream, failing once more than [limit] bytes have been read.
internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Throws IllegalArgumentException once the total passes the limit; a stream of exactly
        // limit bytes passes.
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
