/*
 * Keeps a small persisted log of recent errors in private SharedPreferences and turns throwables
 * into sanitized JSON details. record builds details with details(), adds allowed context fields,
 * then either merges into an identical earlier record by raising its count or appends a new one.
 * exportText renders this scope's records as text, pendingEvents returns those with unsent
 * occurrences, and markUploaded writes back what was sent. Every storage access runs read, which
 * drops records whose firstAt is older than five hours, then save, which trims the JSON to a size
 * bound, all under one lock shared by every instance. userMessage maps the same details to a
 * sentence for the user.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.content.SharedPreferences
import android.media.DeniedByServerException
import android.media.MediaCodec
import android.media.MediaDrm
import android.os.Build
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.DrmSession
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Instances built with different scope strings share one preference file, but export and upload
 * only see records whose scopeId matches their own.
 */
class DrmXDiagnosticLog @JvmOverloads constructor(
    context: Context,
    scope: String = ""
) {
    /**
     * The scope is stored only as a 64-character lowercase hex SHA-256 digest, so records are
     * grouped by hash and the raw scope string never reaches storage.
     */
    private val scopeId = MessageDigest.getInstance("SHA-256")
        .digest(scope.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    /**
     * The application context is used so the log does not hold on to a shorter-lived context.
     */
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "com.bradavio.drmx.diagnostics.v1", Context.MODE_PRIVATE
    )

    /**
     * Returns the reportId of the record that absorbed this occurrence, either a matching earlier
     * one or a new one.
     */
    fun record(operation: String, error: Throwable, context: Map<String, String> = emptyMap()): String = synchronized(lock) {
        val now = System.currentTimeMillis()
        val details = details(error)
            .put("recordedSdkVersion", "1.0.0-beta.16")
            .put("androidApi", Build.VERSION.SDK_INT)
            // Sanitized manufacturer and model.
            .put("device", safeLabel("${Build.MANUFACTURER} ${Build.MODEL}"))
        // Only keys in CONTEXT_FIELDS are kept. Enumerated fields must hold one of their listed
        // values. downloadState, playbackState and cachedBytes must be "none" or 1 to 20 digits,
        // so cachedBytes "1048576" is kept while "1 MB" is silently dropped.
        context.filterKeys(CONTEXT_FIELDS::contains).forEach { (key, value) ->
            val valid = when (key) {
                "securityLevel" -> value in setOf("L1", "L2", "L3", "unknown")
                "provisioningModel" -> value in setOf("BootCertificateChain", "other", "unknown")
                "provisioningRoute" -> value in setOf("relay", "direct")
                "network" -> value in setOf("connected", "disconnected", "unknown")
                "activeMode" -> value in setOf("streaming", "offline", "none")
                else -> value == "none" || value.matches(Regex("[0-9]{1,20}"))
            }
            // Values already derived from the throwable win: a provisioningRoute taken from a
            // DrmXProvisioningFailure is not replaced by the caller's context value.
            if (valid && !details.has(key)) details.put(key, value)
        }
        // Any operation outside lowercase letters, digits, dots and dashes falls back, so
        // "Playback.Start" is logged as "android.operation.failed".
        val phase = operation.takeIf { it.matches(Regex("[a-z0-9.-]{1,64}")) } ?: "android.operation.failed"
        val records = read(now)
        // Records merge only when scope, phase and the whole serialized details match, including
        // frames and exceptionTypes. The newest such record is chosen.
        val existing = records.lastOrNull {
            it.optString("scopeId") == scopeId && it.optString("phase") == phase &&
                it.getJSONObject("details").toString() == details.toString()
        }
        // A new record starts at count 0 and sentCount 0 and is appended at the end, so the
        // increment below gives it count 1.
        val record = existing ?: JSONObject()
            .put("reportId", UUID.randomUUID().toString())
            .put("scopeId", scopeId)
            .put("firstAt", now)
            .put("phase", phase)
            .put("details", details)
            .put("count", 0)
            .put("sentCount", 0).also { records.add(it) }
        record.put("lastAt", now)
            .put("count", record.optInt("count").plus(1).coerceAtMost(9999))
        // New records sit at the end, so keeping the last 32 discards the oldest.
        save(records.takeLast(MAX_RECORDS))
        record.getString("reportId")
    }

    fun exportText(): String = synchronized(lock) {
        val records = read(System.currentTimeMillis())
        // Saving the pruned list removes expired records from storage even though nothing new was
        // recorded.
        save(records)
        buildString {
            appendLine("DRM-X Android 1.0.0-beta.16 — recent errors (5 hours)")
            // Records from other scopes stay in storage but are left out of this text.
            val localRecords = records.filter { it.optString("scopeId") == scopeId }
            if (localRecords.isEmpty()) appendLine("No recent errors.")
            localRecords.forEach { record ->
                appendLine("\nReport: ${record.getString("reportId")}")
                appendLine("${timestamp(record.getLong("firstAt"))} to ${timestamp(record.getLong("lastAt"))} · ${record.getInt("count")} occurrence(s)")
                appendLine("Operation: ${record.getString("phase")}")
                val details = record.getJSONObject("details")
                details.keys().forEach { key -> appendLine("$key: ${details.get(key)}") }
            }
        }
    }

    @Throws(JSONException::class)
    fun pendingEvents(): JSONArray = synchronized(lock) {
        val records = read(System.currentTimeMillis())
        save(records)
        // A record is pending while it has more occurrences than were last reported as sent. At
        // most 20 are returned, oldest first in stored order.
        val pending = records.filter {
            it.optString("scopeId") == scopeId && it.getInt("count") > it.optInt("sentCount")
        }.take(20)
        JSONArray(pending.map { record ->
            JSONObject().put("phase", record.getString("phase")).put("severity", "error")
                .put("timestamp", timestamp(record.getLong("lastAt")))
                .put("details", JSONObject(record.getJSONObject("details").toString())
                    .put("recordedSdkVersion", record.getJSONObject("details").optString("recordedSdkVersion", "unknown"))
                    .put("reportId", record.getString("reportId"))
                    .put("occurrences", record.getInt("count")))
        })
    }

    @Throws(JSONException::class)
    fun markUploaded(events: JSONArray) {
        synchronized(lock) {
            val records = read(System.currentTimeMillis())
            repeat(events.length()) { index ->
                val details = events.getJSONObject(index).getJSONObject("details")
                records.firstOrNull { it.getString("reportId") == details.optString("reportId") }
                    ?.put("sentCount", details.optInt("occurrences").coerceAtLeast(0))
            }
            save(records)
        }
    }

    /**
     * Any parse failure or stored value over MAX_BYTES yields an empty list, and the next save
     * then overwrites what was stored.
     */
    private fun read(now: Long): MutableList<JSONObject> = try {
        val source = preferences.getString("records", "[]").orEmpty()
        if (source.length > MAX_BYTES) mutableListOf<JSONObject>() else JSONArray(source).let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                .filter {
                    // Expiry uses firstAt, not lastAt, so a recurring error still ages out five
                    // hours after it first appeared and the next occurrence starts a new record. A
                    // missing firstAt reads as 0 and is dropped, as are timestamps in the future.
                    it.optLong("firstAt").let { first -> first in (now - RETENTION_MS)..now } &&
                        it.has("details")
                }
                .takeLast(MAX_RECORDS).toMutableList()
        }
    } catch (e: Throwable) {
        mutableListOf()
    }

    /**
     * Records are removed from the front, oldest first, until the serialized array is at most 64
     * Ki characters. apply() writes asynchronously.
     */
    private fun save(records: List<JSONObject>) {
        val bounded = records.toMutableList()
        while (JSONArray(bounded).toString().length > MAX_BYTES && bounded.isNotEmpty()) {
            bounded.removeAt(0)
        }
        preferences.edit().putString("records", JSONArray(bounded).toString()).apply()
    }

    companion object {
        /**
         * 5 × 60 × 60 × 1000 = 18,000,000 ms, the five hours named in the export header.
         */
        private const val RETENTION_MS = 5L * 60L * 60L * 1000L
        private const val MAX_BYTES = 64 * 1024
        private const val MAX_RECORDS = 32
        /**
         * Kept in the companion object, so all instances in the process serialize their
         * read-modify-write on the shared preference file.
         */
        private val lock = Any()
        private val CONTEXT_FIELDS = setOf(
            "downloadState", "playbackState", "activeMode", "network", "securityLevel",
            "cachedBytes", "provisioningModel", "provisioningRoute"
        )

        /**
         * Each disallowed character becomes an underscore and the result is cut to 80 characters,
         * so "Acme Phone+" becomes "Acme Phone_".
         */
        private fun safeLabel(value: String): String = value.replace(Regex("[^A-Za-z0-9 ._()/:-]"), "_").take(80)

        /**
         * A new formatter is created on every call and set to UTC, matching the literal 'Z'
         * suffix.
         */
        private fun timestamp(value: Long): String = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(value))

        @Throws(JSONException::class)
        fun details(error: Throwable): JSONObject {
            val chain = mutableListOf<Throwable>()
            var current: Throwable? = error
            // Follow the cause chain, stopping after 12 entries or on a cycle.
            while (current != null && chain.size < 12 && chain.none { it === current }) {
                chain.add(current)
                current = current.cause
            }
            val session = chain.filterIsInstance<PlaybackSessionException>().firstOrNull()
            val result = JSONObject()
                .put("errorCode", session?.code?.takeIf { it.matches(Regex("[a-z0-9_]{1,80}")) } ?: "android_operation_failed")
                .put("exceptionTypes", JSONArray(chain.map { it.javaClass.name.take(120) }))
            // If a PlaybackException is present, its code takes priority, and the
            // DrmSessionException code below is used only when none was found.
            chain.filterIsInstance<PlaybackException>().firstOrNull()?.let {
                result.put("media3ErrorCode", it.errorCode)
            }
            chain.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
                ?.let { result.put("httpStatus", it.responseCode) }
            if (chain.any { it is DrmXOfflineLicenseUnavailable }) {
                result.put("offlineLicenseRecoveryRequired", true)
            }
            chain.filterIsInstance<DrmSession.DrmSessionException>().firstOrNull()?.let {
                if (!result.has("media3ErrorCode")) result.put("media3ErrorCode", it.errorCode)
            }
            chain.filterIsInstance<MediaCodec.CryptoException>().firstOrNull()
                ?.let { result.put("cryptoErrorCode", it.errorCode) }
            // Up to four suppressed throwables per chain entry are searched. elapsedMs is clamped
            // to 0–300,000 ms.
            chain.flatMap { it.suppressed.take(4).asIterable() }
                .filterIsInstance<DrmXProvisioningFailure>().firstOrNull()?.let { failure ->
                    result.put("provisioningRoute", failure.route)
                        .put("provisioningFailure", failure.reason)
                        .put("provisioningElapsedMs", failure.elapsedMs.coerceIn(0L, 300_000L))
                    failure.httpStatus?.let { result.put("provisioningHttpStatus", it) }
                }
            if (chain.any { it is DeniedByServerException }) result.put("drmServerDenied", true)
            chain.filterIsInstance<MediaDrm.MediaDrmStateException>().firstOrNull()?.let {
                // diagnosticInfo is stored only when it is a short token of letters, digits,
                // underscores, dots and dashes, and is otherwise omitted.
                if (it.diagnosticInfo.matches(Regex("[A-Za-z0-9_.-]{1,120}"))) {
                    result.put("diagnosticInfo", it.diagnosticInfo)
                }
                // On API 31+, ERROR_LICENSE_RESTORE also marks the offline license for recovery.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && it.errorCode == MediaDrm.ErrorCodes.ERROR_LICENSE_RESTORE) {
                    result.put("offlineLicenseRecoveryRequired", true)
                }
            }
            // The first message in the chain containing a CDM error number supplies it,
            // case-insensitively: "cdm error -2" yields -2.
            val cdmCode = chain.firstNotNullOfOrNull { throwable ->
                Regex("CDM error:?\\s*(-?\\d+)", RegexOption.IGNORE_CASE)
                    .find(throwable.message.orEmpty())?.groupValues?.get(1)?.toIntOrNull()
            }
            cdmCode?.let { result.put("cdmErrorCode", it) }
            // Up to three matching frames are taken per throwable, formatted as
            // "Class.method:line", then deduplicated and capped at eight overall.
            val frames = chain.flatMap { throwable ->
                throwable.stackTrace.asSequence()
                    .filter {
                        it.className.startsWith("com.bradavio.drmx.") ||
                            it.className.startsWith("androidx.media3.") ||
                            it.className.startsWith("android.media.")
                    }
                    .take(3).map { "${it.className}.${it.methodName}:${it.lineNumber}" }
            }.distinct().take(8)
            result.put("frames", JSONArray(frames))
            return result
        }

        fun userMessage(error: Throwable): String {
            val details = details(error)
            // The first matching branch wins, so sign-in and provisioning causes are reported
            // before the broader media3 codes. A provisioning sign-in failure also carries its
            // 401/403 httpStatus, so it is checked first. A missing number reads as 0 and
            // matches no branch.
            return when {
                details.optString("provisioningFailure") == "authentication" ->
                    "Widevine setup needs a current sign-in. Reopen the app and " +
                        "sign in, then retry."
                details.optString("errorCode") == "authentication_required" ||
                    details.optInt("httpStatus") == 401 ->
                    "Sign in again to check your playback permission. " +
                        "Your downloaded video is retained."
                details.optInt("httpStatus") == 403 ->
                    "Your account does not currently have permission for this " +
                        "video. Contact the content provider. Your downloaded " +
                        "video is retained."
                details.optString("provisioningFailure") == "rate_limited" ->
                    "Too many Widevine setup attempts. Wait five minutes, then retry."
                details.optString("provisioningFailure") in setOf("timeout", "dns", "tls", "network") ->
                    "Cannot reach the Widevine setup service. Check your connection and retry. " +
                        "Tap Copy log if it continues."
                details.optString("provisioningFailure") == "http" ->
                    "The Widevine setup service could not complete this request. Tap Copy log " +
                        "for support."
                details.optString("errorCode") == "widevine_unavailable" ||
                    details.optInt("media3ErrorCode") == PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED ->
                    "Widevine is unavailable on this device. Check system updates " +
                        "or use another supported device."
                details.optInt("media3ErrorCode") == PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED ->
                    "Widevine device setup did not complete. Check your connection " +
                        "and device updates, then retry."
                details.optString("errorCode") == "no_supported_licensed_video" ->
                    "No video quality is supported by both this device and its " +
                        "license. Try another video or device."
                details.optInt("cdmErrorCode") == 368 ->
                    "Offline license is busy. Stop playback, then try again."
                details.optBoolean("offlineLicenseRecoveryRequired") ->
                    "This downloaded license needs online recovery. Connect to the " +
                        "internet so the app can check your permission and restore " +
                        "it. Your downloaded video is retained."
                details.optInt("media3ErrorCode") == PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED ->
                    "Offline license expired. Connect to the internet so the app " +
                        "can renew it if your permission is still valid."
                else -> "${details.getString("errorCode")}. Tap Copy log for details."
            }
        }
    }
}
