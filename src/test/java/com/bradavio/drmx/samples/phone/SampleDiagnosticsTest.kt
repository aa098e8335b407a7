package com.bradavio.drmx.samples.phone

import android.content.ClipboardManager
import android.os.Looper
import com.bradavio.drmx.player.DrmXDiagnosticLog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** S7: failures are recorded and explained, Copy log exports them, the uploader sends them. */
class SampleDiagnosticsTest : SampleJobTest() {
    private fun posts() = backend.requests.count { it.endsWith("/api/drmx/diagnostics") }

    private fun pending() = DrmXDiagnosticLog(app, activity.playlistScope).pendingEvents()

    /** Lets background work that was started run for [millis] of real time. */
    private fun settle(millis: Long = 300) {
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordsExplainsCopiesAndUploadsFailures() {
        // Signed out, a failed sign-in is recorded and explained; without the cookie nothing is sent.
        backend.outage = true
        click(labelled("Sign in"))
        await("sign-in failure") { pending().length() == 1 }
        assertEquals("android_operation_failed. Tap Copy log for details.", activity.status.text)
        backend.outage = false
        click(labelled("Sign in"))
        await("sign-in") { activity.status.text == "Signed in." }
        settle()
        assertEquals(0, posts())

        // Signed in, a failed download is recorded and sent at once; the 503 leaves it pending.
        backend.outage = true
        click(labelled("Download"))
        await("upload attempt") { posts() == 1 }
        assertEquals("service_unavailable. Tap Copy log for details.", activity.status.text)
        // A repeat within 30 s is merged into its record and not sent.
        click(labelled("Download"))
        await("second failure") { pending().length() == 2 && pending().getJSONObject(1).getJSONObject("details").getInt("occurrences") == 2 }
        settle()
        assertEquals(1, posts())

        click(labelled("Copy log"))
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(DrmXDiagnosticLog(app, activity.playlistScope).exportText(), copied)
        assertTrue(copied, "Operation: android.demo.login.failed" in copied && "Operation: android.offline.acquire.failed" in copied)
        assertEquals("Diagnostic log copied.", activity.status.text)

        // 30 s later the next failure sends every pending event; the 202 marks them uploaded.
        backend.outage = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        activity.recordFailure("android.offline.renewal.failed", IllegalStateException("renewal"), DemoConfiguration.contentId)
        await("upload") { backend.diagnostics.size == 1 && pending().length() == 0 }
        val body = backend.diagnostics.single()
        val events = body.getJSONArray("events")
        assertEquals(listOf("android.demo.login.failed", "android.offline.acquire.failed", "android.offline.renewal.failed"),
            (0 until events.length()).map { events.getJSONObject(it).getString("phase") })
        assertEquals(DemoConfiguration.contentId, body.getString("contentId"))
        val details = events.getJSONObject(2).getJSONObject("details")
        assertEquals(listOf("L1", "connected", "none"), listOf("securityLevel", "network", "activeMode").map(details::getString))
    }

    @Test
    fun uploaderSendsOnlyOverHttpsToTheTrustedHostWithACookie() {
        val log = DrmXDiagnosticLog(app, "uploader")
        log.record("android.test.failed", IllegalStateException("failed"))
        val endpoint = DemoConfiguration.diagnosticsEndpoint
        val trusted = DemoConfiguration.sessionEndpoint
        val cookie = mapOf("Cookie" to backend.signIn())
        DiagnosticUploader(log).use { uploader ->
            // Refused without a request, and without starting the 30 s wait: plain HTTP, another
            // host (the backend answers on 127.0.0.1 too), another port, no cookie.
            uploader.flush(endpoint.replace("https:", "http:"), trusted, "c", "v", cookie)
            uploader.flush(endpoint.replace("localhost", "127.0.0.1"), trusted, "c", "v", cookie)
            uploader.flush(endpoint, trusted.replace(":${backend.port}", ":1"), "c", "v", cookie)
            uploader.flush(endpoint, trusted, "c", "v", emptyMap())
            settle()
            assertEquals(0, posts())
            uploader.flush(endpoint, trusted, "c", "v", cookie)
            await("upload") { log.pendingEvents().length() == 0 }
        }
        assertEquals(1, posts())
    }
}
