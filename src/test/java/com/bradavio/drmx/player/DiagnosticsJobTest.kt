/*
 * Exercises DrmXDiagnosticLog and the provisioning path of DrmXDrmSessions against the backend
 * that PlayerJobTest provides. The first test records one failure twice, checks that both records
 * share a report, and checks what the export text keeps and leaves out. It then marks the pending
 * events uploaded and shows that a later repeat comes back as pending with its count carried on.
 * The second test calls the provisioning callback directly with a relay, with a relay plus
 * headers, and with no relay. It reads the route, failure kind and HTTP status back from the
 * thrown exception's details and from its suppressed DrmXProvisioningFailure.
 */
package com.bradavio.drmx.player

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** L12: the diagnostic log's records, export and upload marks, and provisioning failure details. */
class DiagnosticsJobTest : PlayerJobTest() {
    @Test
    fun failuresAreRecordedMergedExportedAndMarkedUploaded() {
        // The log is scoped by its second argument; a log opened for "playlist-b" below reports no
        // errors, so records made here are not seen there.
        val log = DrmXDiagnosticLog(context, "playlist-a")
        val denied = PlaybackSessionException("authentication_required", "Sign in.", status = 401)
        val id = log.record("playback.prepare", denied, mapOf("network" to "connected", "securityLevel" to "L9"))
        // The same operation and exception recorded again returns the first id, so the export
        // shows one report with "2 occurrence(s)" rather than two reports.
        assertEquals(id, log.record("playback.prepare", denied, mapOf("network" to "connected")))
        val text = log.exportText()
        for (line in listOf("Report: $id", "2 occurrence(s)", "Operation: playback.prepare",
                "errorCode: authentication_required", "network: connected")) {
            assertTrue(line, line in text)
        }
        // The securityLevel detail given only with the first record does not reach the export
        // text.
        assertTrue("L9" !in text)
        assertTrue("No recent errors." in DrmXDiagnosticLog(context, "playlist-b").exportText())

        // Pending events hold one JSON object per merged report, with the merged count under
        // details.occurrences.
        val pending = log.pendingEvents()
        assertEquals(1, pending.length())
        assertEquals(2, pending.getJSONObject(0).getJSONObject("details").getInt("occurrences"))
        // Marking uploaded empties the pending list, but a later repeat comes back as pending with
        // the count continuing at 3, so the mark clears pendency without resetting the count.
        log.markUploaded(pending)
        assertEquals(0, log.pendingEvents().length())
        log.record("playback.prepare", denied, mapOf("network" to "connected"))
        assertEquals(3, log.pendingEvents().getJSONObject(0).getJSONObject("details").getInt("occurrences"))
        assertEquals("Sign in again to check your playback permission. Your downloaded video is retained.",
            DrmXDiagnosticLog.userMessage(denied))
    }

    @Test
    fun provisioningFailuresThroughTheRelayBecomeFailureDetails() {
        // A player given a relay builds its DRM sessions through DrmXDrmSessions and still plays.
        val player = newPlayer()
        // The relay is set before open; the player still reaches "play" after exactly one licence
        // request.
        player.provisioningConfiguration = DrmXProvisioningConfiguration("${backend.root}/relay")
        player.open(WAYMAKER)
        await("play") { "play" in names() && backend.licenseRequests.size == 1 }
        val drm = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri("${backend.root}/api/drmx/license").build()
        // The stand-in's quality endpoint wants a bearer token, then a JSON body.
        val relay = "${backend.root}/api/drmx/quality?relay=1"
        // Each call builds the session callback and sends a provisioning request whose own URL
        // points at "/provision?x=1"; every route asserts a MediaDrmCallbackException.
        fun provision(configuration: DrmXProvisioningConfiguration?) = assertThrows(MediaDrmCallbackException::class.java) {
            DrmXDrmSessions.callback(drm, DefaultHttpDataSource.Factory(), configuration).executeProvisionRequest(
                C.WIDEVINE_UUID, ExoMediaDrm.ProvisionRequest("request".toByteArray(), "${backend.root}/provision?x=1")
            )
        }
        val unauthorized = provision(DrmXProvisioningConfiguration(relay))
        // details reads the failure fields carried by the exception: the relay without a bearer
        // token gives route relay, kind authentication and status 401.
        val details = DrmXDiagnosticLog.details(unauthorized)
        assertEquals("relay", details.getString("provisioningRoute"))
        assertEquals("authentication", details.getString("provisioningFailure"))
        assertEquals(401, details.getInt("provisioningHttpStatus"))
        assertTrue(DrmXDiagnosticLog.userMessage(unauthorized).startsWith("Widevine setup needs a current sign-in."))
        val log = DrmXDiagnosticLog(context, "provisioning")
        // The record passes provisioningRoute "direct", yet the export shows "relay", so the
        // exception's own details take precedence over a caller detail with the same key.
        log.record("drm.provision", unauthorized, mapOf("provisioningRoute" to "direct"))
        assertTrue("provisioningRoute: relay" in log.exportText())

        // The customer's headers reach the relay, which now fails on the body instead.
        val signedIn = provision(DrmXProvisioningConfiguration(relay, mapOf("Authorization" to "Bearer viewer")))
        // single() also asserts that exactly one DrmXProvisioningFailure is attached as a
        // suppressed exception; with the token accepted, the relay rejects the body with 400.
        val failure = signedIn.suppressed.filterIsInstance<DrmXProvisioningFailure>().single()
        assertEquals(listOf("http", 400), listOf(failure.reason, failure.httpStatus))
        // With no configuration the request goes straight to the provisioning URL, which the
        // backend answers with 404.
        val direct = provision(null).suppressed.filterIsInstance<DrmXProvisioningFailure>().single()
        assertEquals(listOf("direct", 404), listOf(direct.route, direct.httpStatus))
    }
}
