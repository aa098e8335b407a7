/*
 * Uploads the diagnostic log's pending events as one JSON POST on a single worker thread. flush
 * returns silently unless every condition holds: the uploader is open, the endpoint and headers
 * are present, no upload is running, and 30 seconds have passed since the last attempt. The
 * endpoint must also be HTTPS on the trusted endpoint's host and port. busy is set before the
 * upload is queued and cleared by the worker, so at most one upload is in flight. Events are
 * marked uploaded only on a 202 response; otherwise they stay pending for a later flush.
 */
package com.bradavio.drmx.samples.phone

import android.os.SystemClock
import com.bradavio.drmx.player.DrmXDiagnosticLog
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class DiagnosticUploader(private val log: DrmXDiagnosticLog) : AutoCloseable {
  private val worker = Executors.newSingleThreadExecutor()
  private val busy = AtomicBoolean(false)
  private var closed = false
  /**
   * Holds the elapsedRealtime of the last queued upload, where 0 means none yet.
   */
  private var lastAttempt = 0L

  @Synchronized
  fun flush(
    endpoint: String?,
    trustedEndpoint: String,
    contentId: String,
    version: String,
    headers: Map<String, String>
  ) {
    if (closed || endpoint.isNullOrBlank() || headers.isEmpty() || busy.get()) return
    val now = SystemClock.elapsedRealtime()
    // For example, with the last attempt at 100_000 ms and now at 120_000 ms, the gap of 20_000 ms
    // is under 30_000, so the call is skipped.
    if (lastAttempt != 0L && now - lastAttempt < 30_000L) return
    val url = runCatching { URL(endpoint) }.getOrNull() ?: return
    // URL.getPort gives -1 when no port is written, so both URLs must state the port the same way.
    val trusted = runCatching { URL(trustedEndpoint) }.getOrNull() ?: return
    // Only upload over HTTPS to the trusted host and port, without embedded credentials.
    if (url.protocol != "https" || url.userInfo != null || url.host != trusted.host ||
      url.port != trusted.port
    ) {
      return
    }
    val events = log.pendingEvents()
    // lastAttempt is not updated here, so an empty log does not start the 30-second wait.
    if (events.length() == 0) return
    busy.set(true)
    lastAttempt = now
    worker.execute {
      var connection: HttpURLConnection? = null
      try {
        val payload = JSONObject()
          .put("source", "android-sdk")
          .put("sdkVersion", version)
          .put("contentId", contentId)
          .put("attemptId", UUID.randomUUID().toString())
          .put("events", events)
          .toString()
          .toByteArray(Charsets.UTF_8)
        // Payloads over 65_536 bytes are not sent, and their events stay pending.
        if (payload.size > 65_536) {
          busy.set(false)
          return@execute
        }
        connection = (url.openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 5_000
          readTimeout = 5_000
          instanceFollowRedirects = false
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          setRequestProperty("Origin", "${url.protocol}://${url.authority}")
          // Only the Authorization and Cookie headers are forwarded, matched regardless of case.
          headers.filter {
            it.key.equals("Authorization", ignoreCase = true) ||
              it.key.equals("Cookie", ignoreCase = true)
          }.forEach { (name, value) -> setRequestProperty(name, value) }
          setFixedLengthStreamingMode(payload.size)
          outputStream.use { it.write(payload) }
        }
        if (connection.responseCode == HttpURLConnection.HTTP_ACCEPTED) log.markUploaded(events)
      } catch (_: Exception) {
      } finally {
        connection?.disconnect()
        busy.set(false)
      }
    }
  }

  @Synchronized
  override fun close() {
    // After close, flush returns at once; an upload already queued still runs, because shutdown
    // lets it finish.
    closed = true
    worker.shutdown()
  }
}
