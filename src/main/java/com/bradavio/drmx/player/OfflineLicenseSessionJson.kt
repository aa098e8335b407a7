/*
 * Turns the offline license endpoint's JSON text into an OfflineLicenseSession, checking contract
 * version, playback mode, content type, integration mode, persistence and height before building
 * it. Many fields are read from the nested "drm" or "policy" object first and fall back to the
 * same key at the top level. Every check uses require, so a failed check raises
 * IllegalArgumentException; parse converts that, and any JSONException, into a
 * PlaybackSessionException with code offline_license_invalid_response. The private helpers supply
 * the "Missing name." messages that become that exception's text.
 */
package com.bradavio.drmx.player

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object OfflineLicenseSessionJson {
    @Throws(PlaybackSessionException::class, IOException::class)
    fun parse(json: String): OfflineLicenseSession {
        return try {
            val value = JSONObject(json)
            val contractVersion =
                value.requireInt("contractVersion").also {
                    // Only version 1 passes; any other number ends parsing, and its value appears
                    // in the message.
                    require(it == OfflineLicenseSessionContract.VERSION) {
                        "Unsupported offline license contract version: $it"
                    }
                }
            val playbackMode =
                value.requireString("playbackMode").also {
                    require(it == OfflineLicenseSessionContract.OFFLINE) {
                        "The offline license endpoint must return playbackMode=${OfflineLicenseSessionContract.OFFLINE}."
                    }
                }
            // A missing contentType counts as "vod", and any other value is rejected.
            val contentType = value.optString("contentType", "vod")
            require(contentType == "vod") {
                "Offline licenses are supported only for VOD content."
            }
            // An absent drm object becomes empty, so later lookups on it fall through to their
            // top-level defaults.
            val drm = value.optJSONObject("drm") ?: JSONObject()
            // Lookup order is drm.drmLicenseToken, then top-level drmLicenseToken, then top-level
            // token; a blank result or the literal text "null" becomes null.
            val directLicenseToken =
                drm.optString(
                    "drmLicenseToken",
                    value.optString("drmLicenseToken", value.optString("token")),
                ).takeUnless { it.isBlank() || it == "null" }
            val tokenType =
                drm.optString("tokenType", value.optString("tokenType", "Bearer"))
            val nestedAuthorization = drm.optJSONObject("authorization")
            val authorization =
                parseAuthorization(
                    source = nestedAuthorization,
                    fallbackToken = directLicenseToken,
                    fallbackScheme = tokenType,
                )
            val integrationMode = drm.optString("integrationMode", "direct-token")
            require(
                integrationMode == "direct-token" ||
                    integrationMode == "token-proxy",
            ) {
                "Invalid drm.integrationMode."
            }
            // Top-level drmSystem is always required, because the default argument is evaluated
            // even when drm.system is present. The session's own drmSystem field reads only the
            // top-level value, so it can differ from this one.
            val drmSystem = drm.optString("system", value.requireString("drmSystem"))
            val licenseServerUrl =
                drm
                    .optString("licenseServerUrl", value.optString("licenseServerUrl"))
                    .required("drm.licenseServerUrl")
            val drmConfiguration =
                PlaybackDrmConfiguration(
                    system = drmSystem,
                    licenseServerUrl = licenseServerUrl,
                    drmLicenseToken = directLicenseToken,
                    tokenType = tokenType,
                    fairPlayCertificateUrl = null,
                    integrationMode = integrationMode,
                    authorization = authorization,
                )

            // With no policy object, the persistent check below fails, so a policy is effectively
            // mandatory.
            val policy = value.optJSONObject("policy") ?: JSONObject()
            val persistent = policy.optBoolean("persistent", false)
            require(persistent) { "The offline license policy must explicitly set persistent=true." }
            // The value comes from policy, then the top level, then -1, which fails the range. For
            // example, 1080 passes, while 0 or 8000 fails.
            val maximumHeight =
                policy.optInt("maximumHeight", value.optInt("maximumHeight", -1))
                    .also { require(it in 1..4320) { "Invalid licensed maximum height." } }
            // Required string fields are checked in argument order, so the first missing one names
            // the error.
            OfflineLicenseSession(
                contractVersion = contractVersion,
                playbackMode = playbackMode,
                offlineLicenseId = value.requireString("offlineLicenseId"),
                contentId = value.requireString("contentId"),
                contentType = contentType,
                drmSystem = value.requireString("drmSystem"),
                manifestUrl = value.requireString("manifestUrl"),
                authorizationExpiresAt =
                    value
                        .optString("authorizationExpiresAt", value.optString("expiresAt"))
                        .required("authorizationExpiresAt"),
                drm = drmConfiguration,
                playerBranding = parsePlayerBranding(value.optJSONObject("playerBranding")),
                policy =
                    OfflineLicensePolicyConfiguration(
                        persistent = true,
                        renewAllowed = policy.optBoolean("renewAllowed", true),
                        maximumHeight = maximumHeight,
                        allowedTrackTypes =
                            strings(
                                policy.optJSONArray("allowedTrackTypes")
                                    ?: value.optJSONArray("allowedTrackTypes"),
                            ),
                        licenseDurationSeconds = policy.optionalNonNegativeLong("licenseDurationSeconds"),
                        rentalDurationSeconds = policy.optionalNonNegativeLong("rentalDurationSeconds"),
                        playbackDurationSeconds = policy.optionalNonNegativeLong("playbackDurationSeconds"),
                        renewalDurationSeconds = policy.optionalNonNegativeLong("renewalDurationSeconds"),
                    ),
            )
        } catch (error: JSONException) {
            // JSONException covers malformed text as well as values that getInt or getLong cannot
            // read as numbers.
            throw PlaybackSessionException(
                code = "offline_license_invalid_response",
                message = "The customer offline license endpoint returned invalid JSON.",
                cause = error,
            )
        } catch (error: IllegalArgumentException) {
            throw PlaybackSessionException(
                code = "offline_license_invalid_response",
                message = error.message ?: "The customer offline license endpoint returned an invalid response.",
                cause = error,
            )
        }
    }

    /**
     * optString returns empty text for a missing key, so required reports it as "Missing name.".
     */
    private fun JSONObject.requireString(name: String): String = optString(name).required(name)

    private fun JSONObject.requireInt(name: String): Int {
        require(has(name)) { "Missing $name." }
        return getInt(name)
    }

    private fun JSONObject.optionalNonNegativeLong(name: String): Long? =
        if (has(name) && !isNull(name)) {
            getLong(name).also { require(it >= 0L) { "$name must be zero or greater." } }
        } else {
            null
        }

    private fun String.required(name: String): String {
        require(isNotBlank()) { "Missing $name." }
        return this
    }

    private fun strings(array: JSONArray?): List<String> =
        buildList {
            if (array != null) {
                for (index in 0 until array.length()) {
                    // Blank entries are dropped, so ["audio", "", "video"] yields [audio, video].
                    array.optString(index).takeIf(String::isNotBlank)?.let(::add)
                }
            }
        }

    // Header name, scheme and value are validated so they cannot inject extra header lines.
    private fun parseAuthorization(
        source: JSONObject?,
        fallbackToken: String?,
        fallbackScheme: String,
    ): PlaybackAuthorization {
        // The header name defaults to Authorization, and the scheme falls back to the tokenType
        // passed in.
        val headerName = source?.optString("headerName")?.takeIf(String::isNotBlank) ?: "Authorization"
        val scheme = source?.optString("scheme")?.takeIf(String::isNotBlank) ?: fallbackScheme
        // The nested value wins; otherwise the direct token is used, which is already non-blank,
        // and if both are absent parsing fails.
        val value =
            source?.optString("value")?.takeIf { it.isNotBlank() && it != "null" }
                ?: fallbackToken?.required("drm.authorization.value")
                ?: throw IllegalArgumentException("Missing drm.authorization.value.")
        // "X-License-Token" passes, but "Bad Header" fails because of the space.
        require(Regex("^[A-Za-z0-9-]{1,64}$").matches(headerName)) { "Invalid authorization header name." }
        // The scheme must start with a letter and be at most 32 characters, so "Bearer" passes and
        // "1Bearer" fails.
        require(Regex("^[A-Za-z][A-Za-z0-9._-]{0,31}$").matches(scheme)) { "Invalid authorization scheme." }
        require('\r' !in value && '\n' !in value) { "Invalid authorization value." }
        return PlaybackAuthorization(headerName, scheme, value)
    }
}
