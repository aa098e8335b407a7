/*
 * Checks the two session parsers against fixed JSON fixtures. edit derives each variant from a
 * fixture, and assertRefused picks the parser from the expected error code's prefix. It then
 * checks the code of the PlaybackSessionException and, if given, its message. The positive cases
 * show which value wins when the same field appears in more than one place, and the refusal lists
 * change one field per variant.
 */
package com.bradavio.drmx.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The playback-session and offline-licence-session documents: lookups, fallbacks and refusals. */
@RunWith(RobolectricTestRunner::class)
class SessionJsonTest {
    /**
     * The fixture holds a DRM token in three places (drm.drmLicenseToken, the root drmLicenseToken
     * and the root token), so the precedence between them can be tested. The blank track type " "
     * checks that blanks are dropped.
     */
    private val streaming = """{"contractVersion":1,"playbackMode":"streaming","sessionId":"s1","contentId":"c1",
        "drmSystem":"widevine","manifestUrl":"https://cdn.example/m.mpd","expiresAt":"2030-01-01T00:00:00Z",
        "drm":{"licenseServerUrl":"https://lic.example/wv","drmLicenseToken":"tok"},
        "release":{"url":"https://api.example/release"},"drmLicenseToken":"root","token":"legacy",
        "policy":{"maximumHeight":1080,"allowedTrackTypes":["HD"," ","UHD1"]}}"""
    /**
     * The licence URL, token and track types sit at the root here. The policy has a zero licence
     * duration and a null playback duration.
     */
    private val offline = """{"contractVersion":1,"playbackMode":"offline","offlineLicenseId":"o1","contentId":"c1",
        "drmSystem":"widevine","manifestUrl":"https://cdn.example/m.mpd","expiresAt":"2030-01-01T00:00:00Z",
        "licenseServerUrl":"https://lic.example/wv","token":"tok","allowedTrackTypes":["SD"],
        "policy":{"persistent":true,"maximumHeight":720,"licenseDurationSeconds":0,"playbackDurationSeconds":null}}"""

    /**
     * Each edit parses a fresh copy of the fixture, so variants never leak into one another.
     */
    private fun edit(base: String, change: (JSONObject) -> Unit) = JSONObject(base).also(change).toString()

    private fun assertRefused(code: String, json: String, message: String? = null) {
        try {
            // Any other exception type propagates and fails the test instead of counting as a
            // refusal.
            if (code.startsWith("offline")) OfflineLicenseSessionJson.parse(json) else PlaybackSessionJson.parse(json)
        } catch (error: PlaybackSessionException) {
            // The JSON is the assertion message, so a failure names the variant that produced the
            // wrong code.
            assertEquals(json, code, error.code)
            message?.let { assertEquals(it, error.message) }
            return
        }
        fail("accepted: $json")
    }

    @Test
    fun playbackSessionResolvesTokensAuthorizationAndPolicy() {
        val session = PlaybackSessionJson.parse(streaming)
        // The drm object's own token wins over the root copies and is sent as an Authorization
        // header with the Bearer scheme.
        assertEquals(PlaybackAuthorization("Authorization", "Bearer", "tok"), session.drm.authorization)
        assertEquals(session.drm.authorization, session.release.authorization)
        assertEquals("POST", session.release.method)
        // The blank track type is dropped, and the other two keep their order.
        assertEquals(PlaybackPolicyConfiguration(1080, listOf("HD", "UHD1")), session.policy)
        assertNull(session.advertising)
        assertNull(session.watermark)
        // When no integration mode is given, the parsed value is "direct-token".
        assertEquals("direct-token", session.drm.integrationMode)

        val fallbacks = PlaybackSessionJson.parse(edit(streaming) {
            it.getJSONObject("drm").remove("drmLicenseToken")
            it.remove("drmLicenseToken")
            it.remove("policy")
            it.put("maximumHeight", 480)
            it.getJSONObject("release").put("authorizationScheme", "Custom")
        })
        // With both drmLicenseToken fields removed, the root "token" is used.
        assertEquals("legacy", fallbacks.drm.drmLicenseToken)
        // Without a policy object, the root maximumHeight is used.
        assertEquals(480, fallbacks.policy.maximumHeight)
        // Release authorization takes the overridden scheme but keeps the token the DRM side
        // resolved.
        assertEquals(PlaybackAuthorization("Authorization", "Custom", "legacy"), fallbacks.release.authorization)

        val nested = PlaybackSessionJson.parse(edit(streaming) {
            it.getJSONObject("drm").put("authorization", JSONObject("""{"headerName":"X-Token","scheme":"Token","value":"v"}"""))
            it.put("advertising", JSONObject("""{"enabled":true,"tag":{"type":"vast","url":"https://ads.example/t"}}"""))
        })
        // A nested authorization object replaces the header name, scheme and value together.
        assertEquals(PlaybackAuthorization("X-Token", "Token", "v"), nested.drm.authorization)
        // tagUrl is read from advertising.tag.url.
        assertEquals("https://ads.example/t", nested.advertising?.tagUrl)
    }

    @Test
    fun playbackSessionRefusals() {
        val code = "playback_session_invalid_response"
        assertRefused(code, edit(streaming) { it.remove("sessionId") }, "Missing sessionId.")
        assertRefused(code, edit(streaming) { it.put("contractVersion", 2) }, "Unsupported playback contract version: 2")
        // A version of the wrong type is reported with the invalid-JSON message, not the
        // unsupported-version one.
        assertRefused(code, edit(streaming) { it.put("contractVersion", "one") },
            "The customer playback endpoint returned invalid JSON.")
        assertRefused(code, "{")
        // Each variant must be refused: an offline mode, a height of 4321, a missing policy, the
        // proxy mode, a literal "null" token with no fallback, a header name with a space, a
        // scheme starting with a digit, and line breaks in a header value. A missing release, a
        // missing licence URL, a plain-http ad tag and the given watermark object are refused too.
        listOf<(JSONObject) -> Unit>(
            { it.put("playbackMode", "offline") },
            { it.getJSONObject("policy").put("maximumHeight", 4321) },
            { it.remove("policy") },
            { it.getJSONObject("drm").put("integrationMode", "proxy") },
            { it.getJSONObject("drm").put("drmLicenseToken", "null"); it.remove("drmLicenseToken"); it.remove("token") },
            { it.getJSONObject("drm").put("authorization", JSONObject().put("headerName", "X Token")) },
            { it.getJSONObject("drm").put("authorization", JSONObject().put("scheme", "1abc")) },
            { it.getJSONObject("drm").put("authorization", JSONObject().put("value", "a\r\nX-Evil: 1")) },
            { it.getJSONObject("release").put("authorization", JSONObject().put("value", "a\nb")) },
            { it.remove("release") },
            { it.getJSONObject("drm").remove("licenseServerUrl") },
            { it.put("advertising", JSONObject("""{"enabled":true,"tag":{"type":"vast","url":"http://ads.example/t"}}""")) },
            { it.put("watermark", JSONObject().put("version", 1)) },
        ).forEach { assertRefused(code, edit(streaming, it)) }
    }

    @Test
    fun offlineSessionRequiresAPersistentVodLicence() {
        val session = OfflineLicenseSessionJson.parse(offline)
        // Without authorizationExpiresAt, the parser takes the value of expiresAt.
        assertEquals("2030-01-01T00:00:00Z", session.authorizationExpiresAt)
        assertEquals(PlaybackAuthorization("Authorization", "Bearer", "tok"), session.drm.authorization)
        // maximumHeight comes from the policy, the track types from the root, and
        // licenseDurationSeconds stays 0 rather than becoming null.
        assertEquals(
            OfflineLicensePolicyConfiguration(true, true, 720, listOf("SD"), 0L, null, null, null),
            session.policy,
        )
        val renewal = OfflineLicenseSessionJson.parse(edit(offline) {
            it.put("authorizationExpiresAt", "2031-01-01T00:00:00Z")
            it.getJSONObject("policy").put("renewAllowed", false).put("allowedTrackTypes", org.json.JSONArray(listOf("HD")))
        })
        // An explicit authorizationExpiresAt wins over expiresAt.
        assertEquals("2031-01-01T00:00:00Z", renewal.authorizationExpiresAt)
        assertEquals(false, renewal.policy.renewAllowed)
        // Track types inside the policy replace the root list.
        assertEquals(listOf("HD"), renewal.policy.allowedTrackTypes)

        val code = "offline_license_invalid_response"
        assertRefused(code, edit(offline) { it.getJSONObject("policy").remove("persistent") },
            "The offline license policy must explicitly set persistent=true.")
        // Each variant must be refused: version 2, streaming mode, live content, persistent false,
        // a missing policy, a missing height, a negative rental duration, a missing expiry, a
        // missing licence id, a missing token, the proxy mode, and a colon in a header name.
        listOf<(JSONObject) -> Unit>(
            { it.put("contractVersion", 2) },
            { it.put("playbackMode", "streaming") },
            { it.put("contentType", "live") },
            { it.getJSONObject("policy").put("persistent", false) },
            { it.remove("policy") },
            { it.getJSONObject("policy").remove("maximumHeight") },
            { it.getJSONObject("policy").put("rentalDurationSeconds", -1) },
            { it.remove("expiresAt") },
            { it.remove("offlineLicenseId") },
            { it.remove("token") },
            { it.put("drm", JSONObject().put("integrationMode", "proxy")) },
            { it.put("drm", JSONObject().put("authorization", JSONObject().put("headerName", "X:Y"))) },
        ).forEach { assertRefused(code, edit(offline, it)) }
        // A top-level array is rejected with the invalid-JSON message.
        assertRefused(code, "[]", "The customer offline license endpoint returned invalid JSON.")
    }
}
