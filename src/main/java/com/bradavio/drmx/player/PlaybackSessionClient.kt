/*
 * Requests playback authorization, offline-license sessions, site player configuration and
 * playlists from a customer backend over HTTPS, and sends release calls for streaming sessions.
 * Each public method checks its arguments on the calling thread, then hands a block to
 * PlaybackSessionTasks, which is built from the executor and the callback handler's post function.
 * Inside the block, request does the HTTP exchange, any non-2xx status becomes a
 * PlaybackSessionException from parseProblem, and the parsed response is checked against the
 * request. Every endpoint, including URLs returned by the backend, goes through
 * validateHttpsEndpoint.
 */
package com.bradavio.drmx.player

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** Android HTTP client for Contract v1 playback sessions. */
class PlaybackSessionClient internal constructor(
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val callbackHandler: Handler = Handler(Looper.getMainLooper())
) : AutoCloseable {
    /**
     * With the default single-thread executor, submitted blocks run one at a time in submission
     * order.
     */
    private val tasks = PlaybackSessionTasks(executor, callbackHandler::post)
    /** Requests streaming authorization for VOD or Live. */
    fun createStreamingSession(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        contentType: String = "vod",
        customerAuthenticationHeaders: Map<String, String> = emptyMap(),
        callback: PlaybackSessionCallback
    ) {
        // The limit counts UTF-8 bytes, not characters. An ID of 100 two-byte characters is 200
        // bytes and passes, while 101 of them fails. Failures here throw to the caller instead of
        // reaching the callback.
        require(contentId.isNotBlank() && contentId.toByteArray(Charsets.UTF_8).size <= 200) {
            "Provide a Content ID between 1 and 200 UTF-8 bytes."
        }
        require(contentType in setOf("vod", "live")) { "Use vod or live as the content type." }
        val endpointUri = validateHttpsEndpoint(endpoint)
        tasks.submit(false, {
        val body = JSONObject()
            .put("deviceSdk", true).put("contentId", contentId).put("contentType", contentType)
            .put("drmSystem", "widevine").put("playbackMode", "streaming")
            .put("platformCapabilities", capabilities.toJson()).toString()
        val response = request(endpointUri.toURL(), body, customerAuthenticationHeaders)
        if (response.status !in 200..299) throw parseProblem(response)
        val session = PlaybackSessionJson.parse(response.body)
        // These response checks run after a 2xx status, so a backend that answers for different
        // content or another DRM system still fails the call.
        require(session.contentId == contentId) { "The session Content ID did not match the request." }
        require(session.drmSystem == "widevine" && session.drm.system == "widevine") {
            "The Android SDK requires a Widevine session."
        }
        // release() later sends POST with this authorization value, so a blank value or another
        // method is refused at creation time.
        require(session.release.method.equals("POST", true) && session.release.authorization.value.isNotBlank()) {
            "The Android SDK requires the Contract v1 release method."
        }
        // URLs supplied by the backend are held to the same HTTPS rule as the caller's endpoint.
        validateHttpsEndpoint(session.manifestUrl)
        validateHttpsEndpoint(session.drm.licenseServerUrl)
        validateHttpsEndpoint(session.release.url)
        session
        }, callback::complete)
    }

    /**
     * Requests offline authorization. Renew and release must supply the
     * offlineLicenseId stored after acquisition.
     */
    internal fun createOfflineLicenseSession(
        endpoint: String, contentId: String, capabilities: PlaybackPlatformCapabilities,
        operation: OfflineLicenseOperation, offlineLicenseId: String? = null,
        customerAuthenticationHeaders: Map<String, String> = emptyMap(),
        callback: OfflineLicenseSessionCallback
    ) {
        require(contentId.isNotBlank() && contentId.toByteArray(Charsets.UTF_8).size <= 200) {
            "Provide a Content ID between 1 and 200 UTF-8 bytes."
        }
        require(capabilities.persistentState) { "Use WidevineCapabilities.offlinePlaybackCapabilities() for offline licenses." }
        // Lowercasing lets a value such as "Android-Tablet" match the allowed list.
        val platform = capabilities.clientPlatform.lowercase()
        require(platform in listOf("android", "android-phone", "android-tablet")) {
            "Offline DRM is supported on Android phones and tablets only."
        }
        // Only ACQUIRE may omit the ID. RENEW and RELEASE need a non-blank stored
        // offlineLicenseId.
        require(operation == OfflineLicenseOperation.ACQUIRE || !offlineLicenseId.isNullOrBlank()) {
            "Renew and release require the stored offlineLicenseId."
        }
        val endpointUri = validateHttpsEndpoint(endpoint)
        tasks.submit(false, {
        val body = JSONObject()
            .put("deviceSdk", true).put("contentId", contentId).put("contentType", "vod")
            .put("drmSystem", "widevine").put("playbackMode", "offline").put("operation", operation.wireValue)
            .put("offlineLicenseId", offlineLicenseId ?: JSONObject.NULL)  // JSONObject.put(name, null) REMOVES the key, so send an explicit JSON null.
            .put("platformCapabilities", capabilities.toJson()).toString()
        val response = request(endpointUri.toURL(), body, customerAuthenticationHeaders)
        if (response.status !in 200..299) throw parseProblem(response)
        val session = OfflineLicenseSessionJson.parse(response.body)
        require(session.contentId == contentId) { "The offline license Content ID did not match the request." }
        require(session.drmSystem == "widevine" && session.drm.system == "widevine") {
            "The Android SDK requires a Widevine offline license."
        }
        // When no ID was sent, as on ACQUIRE, any returned ID is accepted. Otherwise the response
        // must echo the stored one.
        require(offlineLicenseId == null || session.offlineLicenseId == offlineLicenseId) {
            "The offlineLicenseId did not match the stored license."
        }
        validateHttpsEndpoint(session.manifestUrl)
        validateHttpsEndpoint(session.drm.licenseServerUrl)
        session
        }, callback::complete)
    }

    /** Sends the Contract v1 release call to the URL and authorization supplied by the session. */
    fun release(session: PlaybackSession, callback: (Result<Boolean>) -> Unit = {}) {
        // The release URL is validated inside the block, so a bad URL is raised there rather than
        // on the caller's thread.
        tasks.submit(true, {
            val url = validateHttpsEndpoint(session.release.url).toURL()
            // For a headerName of Authorization, scheme Bearer and value abc, this sends
            // "Authorization: Bearer abc". The body is empty, so nothing is written.
            val response = request(url, "", mapOf(session.release.authorization.headerName to
                "${session.release.authorization.scheme} ${session.release.authorization.value}"))
            // A non-2xx status yields false instead of an exception.
            response.status in 200..299
        }, callback)
    }

    override fun close() = tasks.close()

    /**
     * Fetches the Contract v1 site-level Player configuration from the customer
     * backend.
     */
    fun playerConfiguration(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        viewerHeaders: Map<String, String>,
        callback: (Result<JSONObject>) -> Unit
    ) {
        val url = validateHttpsEndpoint(endpoint).toURL()
        tasks.submit(false, {
        val body = JSONObject().put("contentId", contentId)
            .put("platformCapabilities", capabilities.toJson()).toString()
        val response = request(url, body, viewerHeaders)
        if (response.status !in 200..299) throw parseProblem(response)
        val root = JSONObject(response.body)
        // getInt throws if contractVersion is missing or not numeric, and require rejects any
        // version other than 1.
        require(root.getInt("contractVersion") == 1)
        root
        }, callback)
    }

    /** Loads the bounded Contract v1 playlist for the given platform. */
    fun playlist(
        endpoint: String, platform: String, viewerHeaders: Map<String, String>,
        callback: (Result<List<DrmXPlaylistItem>>) -> Unit
    ) {
        // Only lowercase letters and hyphens are allowed, so the value can go into the query
        // string without encoding.
        require(Regex("[a-z-]{1,40}").matches(platform))
        val base = validateHttpsEndpoint(endpoint)
        val separator = if (base.query == null) "?" else "&"
        val url = URL("$base${separator}platform=$platform")
        tasks.submit(false, {
        val response = request(url, "", viewerHeaders, method = "GET")
        if (response.status !in 200..299) throw parseProblem(response)
        val root = JSONObject(response.body)
        require(root.getInt("contractVersion") == 1)
        val array = root.getJSONArray("items")
        // Responses listing more than 500 items are refused before any item is read.
        require(array.length() <= 500)
        val items = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            DrmXPlaylistItem(
                contentId = item.getString("contentId"), title = item.getString("title"),
                contentType = item.optString("contentType", "vod")
            )
        }
        // Built only so that DrmXPlaylist's constructor checks the items.
        DrmXPlaylist(items)
        items
        }, callback)
    }

    private fun request(
        url: URL,
        body: String,
        headers: Map<String, String>,
        method: String = "POST"
    ): HttpResponse {
        val connection = (url.openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = method; connection.connectTimeout = 5_000
            // With redirects off, a 3xx reaches the caller as a status. Its body is read below but
            // fails the 2xx checks.
            connection.readTimeout = 10_000; connection.instanceFollowRedirects = false
            // release sends POST with an empty body, so output is enabled but nothing is written.
            connection.doOutput = method == "POST"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            headers.forEach { (name, value) ->
                require(Regex("[A-Za-z0-9-]{1,64}").matches(name) && '\r' !in value && '\n' !in value)
                // The comparison ignores case, so x-drmx-client-id is refused as well.
                require(!name.equals("X-DRMX-Client-Id", true) && !name.equals("X-DRMX-Client-Secret", true)) {
                    "DRM-X Site Key and Access Key must remain on the customer backend."
                }
                connection.setRequestProperty(name, value)
            }
            if (body.isNotEmpty()) connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // errorStream can be null when the server sent no body, and orEmpty then gives an
            // empty string.
            val stream = if (code in 200..399) connection.inputStream else connection.errorStream
            val responseBody = stream?.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                while (true) { val read = input.read(buffer); if (read < 0) break
                    // The body is capped at 1_048_576 bytes (1024 × 1024). With 1,045,000 bytes
                    // buffered, an 8192-byte read would exceed it and throw.
                    require(output.size() + read <= 1_048_576); output.write(buffer, 0, read)
                }; output.toString("UTF-8")
            }.orEmpty()
            HttpResponse(code, responseBody)
        } catch (error: IOException) {
            // Only transport failures take this path and are marked retryable. Validation failures
            // propagate unchanged.
            throw PlaybackSessionException(
                "playback_session_unavailable", "The customer playback endpoint is unavailable.",
                retryable = true, cause = error
            )
        } finally { connection.disconnect() }
    }

    private fun validateHttpsEndpoint(value: String): URI {
        val uri = URI(value)
        val loopback = uri.scheme == "http" && (uri.host == "localhost" || uri.host == "10.0.2.2")
        require(uri.scheme == "https" || loopback) { "Use HTTPS for the customer playback endpoint." }
        // A relative URI has a null host, so this also demands an absolute URL.
        require(uri.userInfo == null && uri.host != null && uri.fragment == null) {
            "Use an absolute playback endpoint without user info or fragments."
        }
        return uri
    }

    private fun parseProblem(response: HttpResponse): PlaybackSessionException {
        // A body that is not JSON yields null, and every field below then falls back to its
        // default.
        val problem = runCatching { JSONObject(response.body) }.getOrNull()
        // Without a retryable field, retryability follows the status: 503 gives true, while 404
        // gives false.
        return PlaybackSessionException(
            code = problem?.optString("code")?.takeIf(String::isNotBlank) ?: "playback_session_unavailable",
            message = problem?.optString("title")?.takeIf(String::isNotBlank)
                ?: "The customer backend did not authorize playback.",
            status = response.status,
            retryable = problem?.optBoolean("retryable", response.status >= 500)
                ?: (response.status >= 500),
            requestId = problem?.optString("requestId")?.takeIf(String::isNotBlank)
        )
    }

    /**
     * Holds the status code and the body decoded as UTF-8, which is empty when the server sent
     * none.
     */
    private data class HttpResponse(val status: Int, val body: String)

}
