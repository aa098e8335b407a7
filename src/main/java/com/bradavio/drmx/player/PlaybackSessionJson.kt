/*
 * Parses a playback session JSON document into a PlaybackSession, checking the contract version,
 * playback mode, DRM, release, policy and advertising data. Most fields are read first from a
 * nested object (drm, release, policy) and fall back to the same key at the root. Each failed
 * check throws IllegalArgumentException through require, and parse turns that, or any
 * JSONException, into a PlaybackSessionException with one shared error code.
 */
package com.bradavio.drmx.player

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object PlaybackSessionJson {
  fun parse(json: String): PlaybackSession =
    try {
      val root = JSONObject(json)
      val contractVersion = root.requireInt("contractVersion")
      require(contractVersion == PlaybackSessionContract.VERSION) {
        "Unsupported playback contract version: $contractVersion"
      }

      val drm = root.optJSONObject("drm") ?: JSONObject()
      val release = root.optJSONObject("release") ?: JSONObject()
      val policy = root.optJSONObject("policy") ?: JSONObject()
      // The token is looked up in drm, then in root drmLicenseToken, then in root token; a blank
      // result or the literal text "null" leaves the session with no token.
      val licenseToken = drm.optString("drmLicenseToken", root.optString("drmLicenseToken", root.optString("token")))
        .takeIf { it.isNotBlank() && it != "null" }
      val licenseTokenType = drm.optString("tokenType", root.optString("tokenType", "Bearer"))
      val licenseAuthorization =
        drm.optJSONObject("authorization").parseAuthorization(licenseToken, licenseTokenType)
      val drmIntegrationMode = drm.optString("integrationMode", "direct-token")
      require(drmIntegrationMode == "direct-token" || drmIntegrationMode == "token-proxy") {
        "Invalid drm.integrationMode."
      }
      // The default for system is evaluated eagerly, so root drmSystem must be present even when
      // drm.system is set.
      val drmConfiguration = PlaybackDrmConfiguration(
        system = drm.optString("system", root.requireString("drmSystem")),
        licenseServerUrl = drm.optString("licenseServerUrl", root.optString("licenseServerUrl")).required("drm.licenseServerUrl"),
        drmLicenseToken = licenseToken,
        tokenType = licenseTokenType,
        fairPlayCertificateUrl = drm.nullableString("fairPlayCertificateUrl") ?: root.nullableString("fairPlayCertificateUrl"),
        integrationMode = drmIntegrationMode,
        authorization = licenseAuthorization,
      )
      // policy.maximumHeight wins over the root value; absent in both it is -1, which fails the
      // 1..4320 range check, so a height must always be supplied.
      val maximumHeight = policy.optInt("maximumHeight", root.optInt("maximumHeight", -1))
      require(maximumHeight in 1..4320) { "Invalid licensed maximum height." }
      val playbackMode = root.requireString("playbackMode")
      require(playbackMode == PlaybackSessionContract.STREAMING) {
        "The Android SDK preview supports streaming sessions."
      }
      val advertisingJson = root.optJSONObject("advertising")
      val advertising = DrmXAdvertisingConfiguration.parse(advertisingJson)
      // Advertising that is switched on must have parsed into a usable configuration.
      require(advertisingJson == null || !advertisingJson.optBoolean("enabled") || advertising != null) {
        "Invalid endpoint advertising configuration."
      }
      // Release authorization reuses the DRM authorization value when release.authorization has
      // none, with its scheme taken from release.authorizationScheme or else the DRM scheme;
      // allowedTrackTypes is empty when neither array exists.
      PlaybackSession(
        contractVersion = contractVersion,
        playbackMode = playbackMode,
        sessionId = root.requireString("sessionId"),
        contentId = root.requireString("contentId"),
        drmSystem = root.requireString("drmSystem"),
        manifestUrl = root.requireString("manifestUrl"),
        expiresAt = root.requireString("expiresAt"),
        drm = drmConfiguration,
        playerBranding = parsePlayerBranding(root.optJSONObject("playerBranding")),
        presentation = DrmXPresentation.fromJson(root.optJSONObject("presentation")),
        playerExperience = root.optJSONObject("playerExperience"),
        watermark = DrmXWatermark.parse(root.opt("watermark")),
        release = PlaybackReleaseConfiguration(
          url = release.optString("url", root.optString("releaseUrl")).required("release.url"),
          method = release.optString("method", "POST"),
          authorizationScheme = release.optString("authorizationScheme", "Bearer"),
          authorization = release.optJSONObject("authorization").parseAuthorization(
            fallbackValue = drmConfiguration.authorization.value,
            fallbackScheme = release.optString("authorizationScheme", drmConfiguration.authorization.scheme),
          ),
        ),
        policy = PlaybackPolicyConfiguration(
          maximumHeight = maximumHeight,
          allowedTrackTypes = (policy.optJSONArray("allowedTrackTypes") ?: root.optJSONArray("allowedTrackTypes")).strings(),
        ),
        advertising = advertising,
      )
    } catch (error: JSONException) {
      // Malformed JSON and wrong value types end up here with a fixed message.
      throw PlaybackSessionException(
        code = "playback_session_invalid_response",
        message = "The customer playback endpoint returned invalid JSON.",
        cause = error,
      )
    } catch (error: IllegalArgumentException) {
      // The require message, for example "Missing sessionId.", becomes the exception message.
      throw PlaybackSessionException(
        code = "playback_session_invalid_response",
        message = error.message ?: "The customer playback endpoint returned an invalid session.",
        cause = error,
      )
    }

  private fun JSONObject.requireString(name: String): String = optString(name).required(name)
  /**
   * has is checked first so a missing key reports "Missing contractVersion." instead of a
   * JSONException message.
   */
  private fun JSONObject.requireInt(name: String): Int {
    require(has(name)) { "Missing $name." }
    return getInt(name)
  }
  private fun String.required(name: String): String = also { require(it.isNotBlank()) { "Missing $name." } }
  /**
   * Returns null for a missing key, a JSON null or blank text.
   */
  private fun JSONObject.nullableString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

  private fun JSONArray?.strings(): List<String> =
    buildList {
      val values = this@strings ?: return@buildList
      // Blank entries are skipped and the order of the rest is kept.
      for (index in 0 until values.length()) values.optString(index).takeIf { it.isNotBlank() }?.let(::add)
    }

  private fun JSONObject?.parseAuthorization(
    fallbackValue: String?,
    fallbackScheme: String,
  ): PlaybackAuthorization {
    val headerName = this?.optString("headerName")?.takeIf { it.isNotBlank() } ?: "Authorization"
    val scheme = this?.optString("scheme")?.takeIf { it.isNotBlank() } ?: fallbackScheme
    // The object's value wins; otherwise the fallback is used and must not be blank; with neither,
    // parsing fails.
    val value = this?.optString("value")
      ?.takeIf { it.isNotBlank() && it != "null" }
      ?: fallbackValue?.required("drm.authorization.value")
      ?: throw IllegalArgumentException("Missing drm.authorization.value.")

    // Header names are 1 to 64 letters, digits or hyphens; schemes start with a letter and are at
    // most 32 characters.
    require(headerName.matches(Regex("^[A-Za-z0-9-]{1,64}$"))) {
      "Invalid authorization header name."
    }
    require(scheme.matches(Regex("^[A-Za-z][A-Za-z0-9._-]{0,31}$"))) {
      "Invalid authorization scheme."
    }
    // A carriage return or line feed would let the value run onto another header line, so it is
    // rejected.
    require(!value.contains('\r') && !value.contains('\n')) {
      "Invalid authorization value."
    }

    return PlaybackAuthorization(
      headerName = headerName,
      scheme = scheme,
      value = value,
    )
  }
}
