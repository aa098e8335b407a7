/*
 * Sends a demo sign-in request on a background executor and posts the outcome to a callback on the
 * callback handler's thread, which is the main looper by default. The two-argument overload passes
 * publicPreview as false. A normal sign-in POSTs to the endpoint and expects a 302 or 303. A
 * preview sign-in GETs the site root instead and expects a 200. Success gives the session cookie
 * followed by any affinity cookies, joined with "; ". Any failure inside the request arrives as a
 * failed Result. close shuts the executor down, so signIn should not be called after it.
 */
package com.bradavio.drmx.samples.phone

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DemoSessionLoginClient(
  private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
  private val callbackHandler: Handler = Handler(Looper.getMainLooper())
) : AutoCloseable {
  fun signIn(endpoint: String, callback: (Result<String>) -> Unit) {
    signIn(endpoint, publicPreview = false, callback)
  }

  fun signIn(endpoint: String, publicPreview: Boolean, callback: (Result<String>) -> Unit) {
    val uri = URI(
      if (publicPreview) "${DemoConfiguration.siteRoot}/" else endpoint
    )
    // This check runs on the caller's thread, before any work is queued, so a mismatched endpoint
    // throws there and never reaches the callback.
    require(endpoint == DemoConfiguration.loginEndpoint) {
      "Demo login is restricted to the Mediavault PHP sample."
    }
    executor.execute {
      val result = runCatching {
        val connection = uri.toURL().openConnection() as HttpURLConnection
        try {
          connection.requestMethod = if (publicPreview) "GET" else "POST"
          connection.connectTimeout = 5_000
          connection.readTimeout = 10_000
          // Redirects are not followed, so the sign-in 302 or 303 and its Set-Cookie headers are
          // read here.
          connection.instanceFollowRedirects = false
          connection.doOutput = !publicPreview
          connection.setRequestProperty("Accept", "application/json, text/html")
          connection.setRequestProperty(
            "Content-Type",
            "application/x-www-form-urlencoded; charset=utf-8"
          )
          if (!publicPreview) {
            connection.outputStream.use { it.write("".toByteArray(StandardCharsets.UTF_8)) }
          }
          // This is thrown inside runCatching, so a wrong status becomes a failed Result rather
          // than a crash.
          require(connection.responseCode in if (publicPreview) setOf(200) else setOf(302, 303)) {
            "The customer demo login was not accepted."
          }
          // Keep only the name=value part of every Set-Cookie header.
          val cookies = connection.headerFields.entries
            .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { entry -> entry.value.map { it.substringBefore(';').trim() } }
          val sessionCookie = cookies.firstOrNull { it.matches(SESSION_COOKIE) }
          require(sessionCookie != null) { "The customer demo did not return a valid session cookie." }
          // Only the first cookie of each name is kept; for example, two AWSALB values and one
          // AWSALBCORS value give two entries.
          val affinity = cookies
            .filter { it.matches(AFFINITY_COOKIE) }
            .distinctBy { it.substringBefore('=') }
          // This gives a value like "drmx_php_sample=...; AWSALB=...", which is ready to send as a
          // Cookie header.
          listOf(sessionCookie).plus(affinity).joinToString("; ")
        } finally {
          connection.disconnect()
        }
      }
      callbackHandler.post { callback(result) }
    }
  }

  override fun close() {
    executor.shutdown()
  }

  private companion object {
    val SESSION_COOKIE = Regex("^drmx_php_sample=[A-Za-z0-9,-]{16,256}$")
    val AFFINITY_COOKIE = Regex("^AWSALB(?:CORS)?=[A-Za-z0-9+/=_-]{1,1024}$")
  }
}
