/*
 * Answers MediaDrm calls from in-memory maps. Each open session is keyed by a "session-<n>" byte
 * string. A key request records a pending type that the next response must match. An offline
 * response stores its keys under a key set id, which restoreKeys, release requests and the
 * offline-licence queries then look up.
 */
package com.bradavio.drmx.stubs

import android.media.DeniedByServerException
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the device's Widevine CDM: a Robolectric shadow of android.media.MediaDrm doing a
 * CDM's plain work for media3's FrameworkMediaDrm and the SDK. Sessions live per MediaDrm; offline
 * key sets ("ks-<n>") live for the process. Key requests are UTF-8 JSON
 * {"type":"streaming"|"offline"|"release","initData":"<base64>","keySetId":<string or null>}; the
 * licence endpoint answers {"type":..,"licenseDurationSeconds":N,"playbackDurationSeconds":N}, and
 * queryKeyStatus counts both durations down from the time the response was provided. The security
 * level is the system property drmx.stub.securityLevel ("L1" by default, or "L3"). Registered with
 * `shadows=` in robolectric.properties; nothing is decrypted (the stand-in media is clear).
 */
@Implements(MediaDrm::class)
class StubMediaDrm {
    private class Keys(val type: String, val initData: ByteArray?, val license: Long, val playback: Long) {
        val issuedAt = System.currentTimeMillis()

        fun remaining(seconds: Long) = maxOf(0L, seconds - (System.currentTimeMillis() - issuedAt) / 1_000)
    }

    private class Session {
        var pendingType: String? = null
        var pendingInitData: ByteArray? = null
        var keys: Keys? = null
        var keySetId: String? = null
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val properties = ConcurrentHashMap<String, String>()

    @Implementation
    fun native_setup(mediaDrm: Any?, uuid: ByteArray, appPackageName: String?) {
        if (!isWidevine(uuid)) throw UnsupportedSchemeException("Only Widevine is supported here")
    }

    @Implementation
    fun getPropertyString(name: String): String {
        properties[name]?.let { return it }
        val l1 = level() == "L1"
        return when (name) {
            "securityLevel" -> level()
            "systemId" -> if (l1) "8159" else "4464"
            // Vendor, version, description and algorithms are fixed strings here, whereas a device
            // reports the values of its own CDM.
            MediaDrm.PROPERTY_VENDOR -> "Google"
            MediaDrm.PROPERTY_VERSION -> "18.0.0"
            MediaDrm.PROPERTY_DESCRIPTION -> "Widevine CDM"
            MediaDrm.PROPERTY_ALGORITHMS -> "AES/CBC/NoPadding,HmacSHA256"
            "provisioningModel" -> if (l1) "BootCertificateChain" else "Keybox"
            else -> throw IllegalStateException("Unknown property $name")
        }
    }

    @Implementation
    fun setPropertyString(name: String, value: String) {
        properties[name] = value
    }

    @Implementation
    fun openSessionNative(level: Int): ByteArray {
        val id = "session-${nextSession.incrementAndGet()}"
        sessions[id] = Session()
        return id.toByteArray()
    }

    @Implementation
    fun closeSessionNative(sessionId: ByteArray) {
        sessions.remove(String(sessionId))
    }

    @Implementation
    fun getSecurityLevel(sessionId: ByteArray): Int {
        session(sessionId)
        return if (level() == "L1") MediaDrm.SECURITY_LEVEL_HW_SECURE_ALL else MediaDrm.SECURITY_LEVEL_SW_SECURE_CRYPTO
    }

    /** scope is a session id, or for KEY_TYPE_RELEASE the keySetId to release. */
    @Implementation
    fun getKeyRequest(
        scope: ByteArray,
        init: ByteArray?,
        mimeType: String?,
        keyType: Int,
        optionalParameters: HashMap<String, String>?
    ): MediaDrm.KeyRequest {
        val body = JSONObject()
        val requestType: Int
        if (keyType == MediaDrm.KEY_TYPE_RELEASE) {
            val keySetId = String(scope)
            val keys = keySets[keySetId] ?: throw MediaDrm.MediaDrmStateException(ERROR_LICENSE_RELEASE, "Unknown key set")
            body.put("type", "release").put("initData", base64(keys.initData)).put("keySetId", keySetId)
            requestType = MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE
        } else {
            val session = session(scope)
            val type = if (keyType == MediaDrm.KEY_TYPE_OFFLINE) "offline" else "streaming"
            // A renewal of restored offline keys carries the init data stored with them.
            val initData = init?.takeIf { it.isNotEmpty() } ?: session.keys?.initData
                ?: throw IllegalArgumentException("The key request has no init data")
            body.put("type", type).put("initData", base64(initData)).put("keySetId", session.keySetId ?: JSONObject.NULL)
            session.pendingType = type
            session.pendingInitData = initData
            requestType = if (session.keySetId != null) MediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL
            else MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL
        }
        val request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java)
        ReflectionHelpers.setField(request, "mData", body.toString().toByteArray())
        // The default URL is always empty here, so callers must supply the licence URL themselves.
        ReflectionHelpers.setField(request, "mDefaultUrl", "")
        ReflectionHelpers.setField(request, "mRequestType", requestType)
        return request
    }

    /** Returns the keySetId for offline keys, and an empty array for streaming keys and releases. */
    @Implementation
    fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray {
        val answer = runCatching { JSONObject(String(response)) }.getOrNull()
            ?: throw DeniedByServerException("The licence response is not readable")
        val type = answer.optString("type")
        val session = sessions[String(scope)]
        if (session == null) {
            if (type != "release") throw DeniedByServerException("Expected a release response")
            keySets.remove(String(scope)) ?: throw MediaDrm.MediaDrmStateException(ERROR_LICENSE_RELEASE, "Unknown key set")
            return ByteArray(0)
        }
        if (type != session.pendingType) throw DeniedByServerException("Expected a ${session.pendingType} response")
        val keys = Keys(type, session.pendingInitData, answer.optLong("licenseDurationSeconds"), answer.optLong("playbackDurationSeconds"))
        session.pendingType = null
        session.keys = keys
        if (type == "streaming") return ByteArray(0)
        val keySetId = session.keySetId ?: "ks-${nextKeySet.incrementAndGet()}"
        keySets[keySetId] = keys
        session.keySetId = keySetId
        return keySetId.toByteArray()
    }

    @Implementation
    fun restoreKeys(sessionId: ByteArray, keySetId: ByteArray) {
        val session = session(sessionId)
        session.keys = keySets[String(keySetId)]
            ?: throw MediaDrm.MediaDrmStateException(ERROR_LICENSE_RESTORE, "Unknown key set")
        session.keySetId = String(keySetId)
    }

    @Implementation
    fun removeKeys(sessionId: ByteArray) {
        sessions[String(sessionId)]?.keys = null
    }

    @Implementation
    fun queryKeyStatus(sessionId: ByteArray): HashMap<String, String> {
        val keys = session(sessionId).keys ?: return HashMap()
        return hashMapOf(
            "LicenseType" to if (keys.type == "offline") "Offline" else "Streaming",
            "PlayAllowed" to "True",
            "PersistAllowed" to if (keys.type == "offline") "True" else "False",
            "RenewAllowed" to "True",
            "LicenseDurationRemaining" to keys.remaining(keys.license).toString(),
            "PlaybackDurationRemaining" to keys.remaining(keys.playback).toString()
        )
    }

    @Implementation
    fun getOfflineLicenseKeySetIds(): List<ByteArray> = keySets.keys.map { it.toByteArray() }

    @Implementation
    fun removeOfflineLicense(keySetId: ByteArray) {
        keySets.remove(String(keySetId))
    }

    @Implementation
    fun getOfflineLicenseState(keySetId: ByteArray): Int =
        if (keySets.containsKey(String(keySetId))) MediaDrm.OFFLINE_LICENSE_STATE_USABLE
        else MediaDrm.OFFLINE_LICENSE_STATE_UNKNOWN

    private fun session(sessionId: ByteArray) = sessions[String(sessionId)]
        ?: throw MediaDrm.MediaDrmStateException(ERROR_SESSION_NOT_OPENED, "Session not opened")

    companion object {
        private const val ERROR_SESSION_NOT_OPENED = 5
        private const val ERROR_LICENSE_RELEASE = 19
        private const val ERROR_LICENSE_RESTORE = 21
        private val WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
        private val keySets = ConcurrentHashMap<String, Keys>()
        private val nextKeySet = AtomicInteger()
        private val nextSession = AtomicInteger()

        // The securityLevel argument is ignored, so this answers true for hardware levels even
        // when the stub runs as L3, whereas the platform's check also takes the requested level
        // into account.
        @JvmStatic
        @Implementation
        fun isCryptoSchemeSupportedNative(uuid: ByteArray, mimeType: String?, securityLevel: Int): Boolean =
            isWidevine(uuid) && (mimeType == null || mimeType in setOf("video/mp4", "audio/mp4", "video/webm", "audio/webm"))

        private fun isWidevine(uuid: ByteArray) = uuid.size == 16 &&
            UUID(ByteBuffer.wrap(uuid).long, ByteBuffer.wrap(uuid, 8, 8).long) == WIDEVINE

        private fun level() = System.getProperty("drmx.stub.securityLevel", "L1")

        private fun base64(bytes: ByteArray?) = bytes?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL
    }
}
