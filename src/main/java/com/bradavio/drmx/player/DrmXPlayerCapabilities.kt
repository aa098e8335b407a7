/*
 * Pairs a client platform with its feature list and serializes both, plus the contract version,
 * into one JSON object.
 */
package com.bradavio.drmx.player

import org.json.JSONArray
import org.json.JSONObject

data class DrmXPlayerCapabilities(val clientPlatform: String, val features: List<String>) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    val contractVersion: Int = DrmXPlayerContract.VERSION

    fun toJson(): JSONObject = JSONObject()
        .put("contractVersion", contractVersion)
        .put("clientPlatform", clientPlatform)
        .put("features", JSONArray(features))
}
