/*
 * Describes the native player platform and serializes it to JSON: each property goes under its own
 * key, "advertising" is always true, and the contract version and the feature list that
 * DrmXPlayerContract gives for the same clientPlatform are appended.
 */
package com.bradavio.drmx.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * Capabilities of the native player platform that serves playback, serialized
 * to JSON together with the player contract features.
 */
data class PlaybackPlatformCapabilities(
  val clientPlatform: String,
  val drmSystems: List<String>,
  val manifestTypes: List<String>,
  val maximumHeight: Int,
  val secureDecoder: Boolean?,
  val persistentState: Boolean,
  val widevineSecurityLevel: String?,
  val applicationVersion: String?,
  val sdkVersion: String,
  val watermarkVersion: Int? = null
) {
  /**
   * Nullable values become JSONObject.NULL so their keys stay present, but a null watermarkVersion
   * is passed straight to put, which removes that key instead.
   */
  internal fun toJson(): JSONObject = JSONObject()
    .put("clientPlatform", clientPlatform)
    .put("drmSystems", JSONArray(drmSystems))
    .put("manifestTypes", JSONArray(manifestTypes))
    .put("maximumHeight", maximumHeight)
    .put("secureDecoder", secureDecoder ?: JSONObject.NULL)
    .put("persistentState", persistentState)
    .put("widevineSecurityLevel", widevineSecurityLevel ?: JSONObject.NULL)
    .put("applicationVersion", applicationVersion ?: JSONObject.NULL)
    .put("sdkVersion", sdkVersion)
    .put("advertising", true)
    .put("watermarkVersion", watermarkVersion)
    .put("playerContractVersion", DrmXPlayerContract.VERSION)
    .put("features", JSONArray(DrmXPlayerContract.capabilities(clientPlatform).features))
}
