/*
 * Batches quality samples and posts them as JSON over HTTPS from one background thread. submit
 * queues each sample with a monotonic timestamp, and a tick every 15 seconds runs deliver. deliver
 * then tells the queue whether the batch went through. close blocks further samples, runs one
 * final delivery and then clears the queue.
 */
package com.bradavio.drmx.player

import android.os.SystemClock
import java.net.URI
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

internal class DrmXQualityUploader(
    endpoint: String,
    private val viewerToken: () -> String
) : AutoCloseable {
    private val url: URL
    private val queue = DrmXQualityQueue()
    /**
     * One daemon thread runs all deliveries in order, so deliver never overlaps itself.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "drmx-quality").apply { isDaemon = true }
    }
    private val ticker: ScheduledFuture<*>
    private var closed = false

    init {
        val parsed = URI(endpoint)
        // A bad endpoint fails construction with IllegalArgumentException, since HTTPS, a host, no
        // credentials and no fragment are all required.
        require(parsed.scheme == "https" && !parsed.host.isNullOrBlank() &&
                parsed.userInfo == null && parsed.fragment == null) {
            "Use an HTTPS customer app reporting endpoint."
        }
        url = parsed.toURL()
        ticker = worker.scheduleWithFixedDelay({ deliver() }, 15, 15, TimeUnit.SECONDS)
    }

    @Synchronized fun submit(sample: DrmXQualitySample) {
        if (!closed) queue.offer(sample, SystemClock.elapsedRealtime())
    }

    private fun deliver() {
        val batch = queue.batch()
        if (batch.isEmpty()) return
        // Token, size, network and non-2xx failures all end here as delivered = false, because an
        // exception escaping deliver would stop the scheduled ticks.
        val delivered = runCatching {
            val token = viewerToken()
            // Only bearer-token characters are allowed into the Authorization header.
            require(Regex("[A-Za-z0-9._~+/-]{1,4096}=*").matches(token)) { "Invalid app viewer token." }
            val body = JSONObject().put("schemaVersion", 1)
                .put("samples", JSONArray(batch.map(DrmXQualitySample::toJson)))
                .toString().toByteArray(Charsets.UTF_8)
            // A batch whose JSON body is larger than 64 KiB counts as a failed delivery.
            require(body.size <= 65_536)
            val connection = url.openConnection() as HttpsURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                // A 3xx reply fails the status check instead of carrying the token to another
                // host.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.useCaches = false
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                val status = connection.responseCode
                check(status in 200..299) { "Quality delivery failed." }
            } finally {
                connection.disconnect()
            }
        }.isSuccess
        queue.finish(batch, delivered, SystemClock.elapsedRealtime())
    }

    @Synchronized override fun close() {
        if (closed) return
        closed = true
        // Passing false lets a delivery that is already running finish without being interrupted.
        ticker.cancel(false)
        // Flush what is left once more before dropping the queue.
        worker.execute {
            try { deliver() } finally { queue.clear() }
        }
        worker.shutdown()
    }
}
