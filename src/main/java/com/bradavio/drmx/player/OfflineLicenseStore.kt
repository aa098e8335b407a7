/*
 * Persists offline license records as JSON strings in a private SharedPreferences file chosen per
 * namespace, one entry per content id. put serializes a StoredOfflineLicense and commits
 * synchronously, get and all read entries back through decode, and remove deletes one entry. Every
 * public method is synchronized on the instance, so calls through one store do not interleave.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores offline-license metadata and the opaque keySetId in preferences.
 *
 * Each store instance is scoped to one namespace. The "default" namespace keeps the original v1
 * preference file; every other namespace gets its own file named by the SHA-256 hash of the namespace.
 */
internal class OfflineLicenseStore(
    context: Context,
    namespace: String
) {
    init {
        // A blank namespace throws IllegalArgumentException before any preference file is opened.
        require(namespace.isNotBlank())
    }

    /**
     * Other namespaces get a file name ending in 64 lowercase hex characters, two per byte of the
     * 32-byte digest.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        if (namespace == "default") {
            "com.bradavio.drmx.offline.licenses.v1"
        } else {
            "com.bradavio.drmx.offline.licenses.v2." + MessageDigest.getInstance("SHA-256")
                .digest(namespace.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        },
        Context.MODE_PRIVATE
    )

    @Synchronized
    operator fun get(contentId: String): StoredOfflineLicense? =
        preferences.getString(key(contentId), null)?.let(::decode)

    /**
     * Only prefixed keys are read; non-string or undecodable entries are dropped silently, and the
     * result is ordered by contentId.
     */
    @Synchronized
    fun all(): List<StoredOfflineLicense> = preferences.all
        .filterKeys { it.startsWith(RECORD_PREFIX) }
        .values
        .mapNotNull { (it as? String)?.let(::decode) }
        .sortedBy { it.contentId }

    @Synchronized
    fun put(value: StoredOfflineLicense) {
        val record = JSONObject()
            .put("offlineLicenseId", value.offlineLicenseId)
            .put("contentId", value.contentId)
            .put("manifestUrl", value.manifestUrl)
            .put("licenseServerUrl", value.licenseServerUrl)
            .put("maximumHeight", value.maximumHeight)
            .put("allowedTrackTypes", JSONArray(value.allowedTrackTypes))
            .put("keySetId", Base64.encodeToString(value.keySetId, Base64.NO_WRAP))
            .put("acquiredAtEpochMilliseconds", value.acquiredAtEpochMilliseconds)
            .put("updatedAtEpochMilliseconds", value.updatedAtEpochMilliseconds)
            .put("playerBranding", value.playerBranding.toJson())
            .toString()
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException; an existing record with the same contentId is replaced.
        check(preferences.edit().putString(key(value.contentId), record).commit()) {
            "Android could not persist the offline license metadata."
        }
    }

    @Synchronized
    fun remove(contentId: String) {
        // Removing an absent key still commits; a failed commit raises IllegalStateException.
        check(preferences.edit().remove(key(contentId)).commit()) {
            "Android could not remove the offline license metadata."
        }
    }

    /**
     * Malformed JSON or Base64, or a missing required field, makes this return null, so the record
     * reads as absent.
     */
    private fun decode(raw: String): StoredOfflineLicense? = runCatching {
        val value = JSONObject(raw)
        // An absent track array decodes as an empty list, and blank entries are filtered out
        // below.
        val tracks = value.optJSONArray("allowedTrackTypes") ?: JSONArray()
        StoredOfflineLicense(
            offlineLicenseId = value.getString("offlineLicenseId"),
            contentId = value.getString("contentId"),
            manifestUrl = value.getString("manifestUrl"),
            licenseServerUrl = value.getString("licenseServerUrl"),
            maximumHeight = value.getInt("maximumHeight"),
            allowedTrackTypes = List(tracks.length()) { tracks.optString(it).takeIf(String::isNotBlank) }
                .filterNotNull(),
            keySetId = Base64.decode(value.getString("keySetId"), Base64.DEFAULT),
            acquiredAtEpochMilliseconds = value.getLong("acquiredAtEpochMilliseconds"),
            updatedAtEpochMilliseconds = value.getLong("updatedAtEpochMilliseconds"),
            playerBranding = parsePlayerBranding(value.optJSONObject("playerBranding"))
        )
    }.getOrNull()

    /**
     * The content id becomes URL-safe, unpadded Base64 after the prefix; for example "ab" encodes
     * to "YWI", giving key "license.YWI".
     */
    private fun key(contentId: String): String =
        RECORD_PREFIX + Base64.encodeToString(
            contentId.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )

    private companion object {
        // Lets all tell license records apart from any other keys in the file.
        const val RECORD_PREFIX = "license."
    }
}
