/*
 * Serves HTTPS on a free loopback port and sends every request through one handler. The handler
 * logs the request, tags it with an X-Request-Id, strips the /php-sample base and routes by path,
 * and it turns any failure into a problem+json answer carrying the status, code, retryable flag
 * and that request id. Sign-in and the preview page each open a random session whose cookie maps
 * to a viewer label, and the playback-session, player-configuration, playlist and diagnostics
 * routes answer 401 without that cookie. A playback session records a bearer token in grants,
 * which the licence endpoint checks for expiry and licence type; a streaming session also keeps a
 * release token in streams, and an offline acquire reuses one licence id per content until a
 * release licence removes it. Instances come only from start(), which also sets
 * drmx.sample.siteRoot, and close() stops the server and its threads.
 */
package com.bradavio.drmx.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the customer backend: the PHP sample site the phone sample signs in to and the
 * customer endpoints the SDK calls (Contract v1 playback sessions and offline licences, release,
 * player configuration, playlist, catalog, the Widevine licence server, diagnostics and quality
 * reports), plus the DASH media, preview images and a VAST ad tag. HTTPS on localhost with the
 * build's keystore (system property drmx.stub.keystore). Every answer is worked out from the
 * request and stubs/data/catalog.json; tests read what was posted from the public lists.
 *
 * Paths under [root]: GET / (public preview), POST /demo/sign-in, POST /api/drmx/playback-session,
 * POST /api/drmx/release/{sessionId}, POST /api/drmx/license, POST /api/drmx/player-configuration,
 * GET /api/drmx/playlist?platform=, GET /api/drmx/catalog, POST /api/drmx/diagnostics,
 * POST /api/drmx/quality, GET /media/... (and /media/{contentId}/...), GET /assets/previews/{version}/{preview}/poster.jpg (and thumbnail-{s}.jpg),
 * GET /assets/brand/logo.png, GET /ads/vast.xml (and its /ads/impression beacon).
 */
class StubBackend private constructor(keystore: String) : AutoCloseable {
    private val catalog =
        JSONObject(String(requireNotNull(resource("catalog.json")) { "catalog.json is missing." }, Charsets.UTF_8))
    private val pool = Executors.newCachedThreadPool { Thread(it, "stub-backend").apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    private val requestIds = AtomicInteger()
    /** Session cookie value -> viewer label (drawn by watermarks). */
    private val viewers = ConcurrentHashMap<String, String>()
    /** Licence token -> what it may fetch. */
    private val grants = ConcurrentHashMap<String, Grant>()
    /** Streaming sessionId -> release token. */
    private val streams = ConcurrentHashMap<String, String>()
    /** offlineLicenseId -> contentId, while the licence is not released. */
    private val offlineLicenses = ConcurrentHashMap<String, String>()

    val port: Int
    /** The site root, e.g. https://localhost:40123/php-sample (also set as drmx.sample.siteRoot). */
    val root: String
    /** When true every endpoint except media answers 503 service_unavailable (retryable). */
    @Volatile var outage = false
    /** "METHOD /path?query" of every request, oldest first. */
    val requests = CopyOnWriteArrayList<String>()
    /** Diagnostics bodies accepted with 202. */
    val diagnostics = CopyOnWriteArrayList<JSONObject>()
    /** Quality report bodies ({schemaVersion, samples}) accepted. */
    val qualityReports = CopyOnWriteArrayList<JSONObject>()
    /** Key requests the licence endpoint answered ({type, initData, keySetId}). */
    val licenseRequests = CopyOnWriteArrayList<JSONObject>()
    /** Streaming sessionIds released through the release endpoint. */
    val releasedSessions = CopyOnWriteArrayList<String>()

    private class Problem(val status: Int, val code: String, title: String, val retryable: Boolean = status >= 500) :
        Exception(title)

    private class Grant(
        val operation: String,
        val reference: String,
        val entry: JSONObject,
        val expiresAt: Instant,
    )

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, password) } }
        // The default TLS provider (Conscrypt inside Robolectric) serves, like the clients' one.
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { handle(it) }
        server.executor = pool
        server.start()
        port = server.address.port
        root = "https://localhost:$port$BASE"
    }

    /** Opens a site session as sign-in does and returns the Cookie header value for it. */
    fun signIn(): String = newSession().let { "$SESSION_COOKIE=${it.first}; AWSALB=${it.second}" }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(x: HttpExchange) {
        val requestId = "req-${requestIds.incrementAndGet()}"
        try {
            requests += "${x.requestMethod} ${x.requestURI}"
            x.responseHeaders.add("X-Request-Id", requestId)
            val path = x.requestURI.path
            if (!path.startsWith(BASE)) throw Problem(404, "not_found", "No such resource.", false)
            val route = path.removePrefix(BASE)
            if (outage && !route.startsWith("/media/")) {
                throw Problem(503, "service_unavailable", "The customer site is temporarily unavailable.")
            }
            when {
                route == "" || route == "/" -> preview(x)
                route == "/demo/sign-in" -> signIn(x)
                route == "/api/drmx/playback-session" -> playbackSession(x)
                route.startsWith("/api/drmx/release/") -> release(x, route.substringAfterLast('/'))
                route == "/api/drmx/license" -> license(x)
                route == "/api/drmx/player-configuration" -> playerConfiguration(x)
                route == "/api/drmx/playlist" -> playlist(x)
                route == "/api/drmx/catalog" -> catalogItems(x)
                route == "/api/drmx/diagnostics" -> diagnostics(x)
                route == "/api/drmx/quality" -> quality(x)
                route.startsWith("/media/") -> media(x, route.removePrefix("/"))
                route.startsWith("/assets/") -> image(x, route)
                route == "/ads/vast.xml" -> adTag(x)
                route == "/ads/impression" -> x.send(204, "text/plain", "")
                else -> throw Problem(404, "not_found", "No such resource.", false)
            }
        } catch (error: Exception) {
            val problem = error as? Problem ?: Problem(500, "internal_error", "The stand-in backend failed: $error")
            runCatching {
                x.send(problem.status, "application/problem+json", JSONObject()
                    .put("type", "$root/problems/${problem.code}").put("title", problem.message)
                    .put("status", problem.status).put("code", problem.code)
                    .put("retryable", problem.retryable).put("requestId", requestId).toString())
            }
        } finally {
            x.close()
        }
    }

    // The site: public preview and demo sign-in, each opening a session with its cookies.

    private fun preview(x: HttpExchange) {
        x.expect("GET")
        val session = newSession()
        x.setCookies(session)
        val titles = items().joinToString("") { "<li>${it.getString("title").escaped()}</li>" }
        x.send(200, "text/html; charset=utf-8", "<!doctype html><title>PHP sample</title><ul>$titles</ul>")
    }

    private fun signIn(x: HttpExchange) {
        x.expect("POST")
        if (x.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") != true) {
            throw Problem(415, "unsupported_media_type", "Sign in with a form post.", false)
        }
        x.setCookies(newSession())
        x.responseHeaders.add("Location", "$root/")
        x.sendResponseHeaders(302, -1)
    }

    private fun newSession(): Pair<String, String> {
        val session = hex(16)
        viewers[session] = "viewer-${session.take(8)}"
        return session to Base64.getEncoder().encodeToString(bytes(24))
    }

    private fun HttpExchange.setCookies(session: Pair<String, String>) {
        responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=${session.first}; Path=$BASE; Secure; HttpOnly; SameSite=Lax")
        responseHeaders.add("Set-Cookie", "AWSALB=${session.second}; Path=/; Max-Age=604800")
    }

    /** The viewer of the request's session cookie, or 401. */
    private fun HttpExchange.viewer(): String {
        val cookie = requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map(String::trim)
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }
            ?: throw Problem(401, "authentication_required", "Sign in to the customer site first.", false)
        return viewers[cookie.substringAfter('=')]
            ?: throw Problem(401, "session_expired", "The customer site session is not valid.", false)
    }

    // Contract v1 playback sessions.

    private fun playbackSession(x: HttpExchange) {
        x.expect("POST")
        val viewer = x.viewer()
        val body = x.json()
        val caps = body.optJSONObject("platformCapabilities")
        if (!body.optBoolean("deviceSdk") || caps == null) {
            throw Problem(400, "invalid_request", "A device SDK request with platformCapabilities is required.", false)
        }
        val contentId = body.optString("contentId")
        val entry = entry(contentId)
        if (body.optString("drmSystem") != "widevine" || "widevine" !in caps.optJSONArray("drmSystems").strings()) {
            throw Problem(400, "drm_system_unsupported", "This content is protected with Widevine only.", false)
        }
        if ("dash" !in caps.optJSONArray("manifestTypes").strings()) {
            throw Problem(400, "manifest_type_unsupported", "This content is packaged as DASH only.", false)
        }
        val vars = mapOf("root" to root, "contentId" to contentId, "viewer" to viewer)
        val token = hex(24)
        val height = minOf(entry.getInt("maximumHeight"), caps.optInt("maximumHeight", 4320))
        val expiresAt = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        val session = JSONObject().put("contractVersion", 1).put("contentId", contentId)
            .put("drmSystem", "widevine").put("manifestUrl", "$root/${entry.getString("manifest").replaceFirst("media/", "media/$contentId/")}")
            .put("drm", JSONObject().put("system", "widevine").put("licenseServerUrl", "$root/api/drmx/license")
                .put("integrationMode", "direct-token").put("authorization", authorization(token)))
            .put("playerBranding", expand(catalog.getJSONObject("branding"), vars))
        val policy = JSONObject().put("maximumHeight", height).put("allowedTrackTypes", entry.getJSONArray("allowedTrackTypes"))
        when (body.optString("playbackMode")) {
            "streaming" -> {
                val sessionId = "ps-${hex(8)}"
                val releaseToken = hex(24)
                grants[token] = Grant("streaming", sessionId, entry, expiresAt)
                streams[sessionId] = releaseToken
                session.put("playbackMode", "streaming").put("sessionId", sessionId)
                    .put("contentType", body.optString("contentType", "vod")).put("expiresAt", expiresAt.toString())
                    .put("release", JSONObject().put("url", "$root/api/drmx/release/$sessionId").put("method", "POST")
                        .put("authorization", authorization(releaseToken)))
                    .put("policy", policy).put("presentation", presentation(entry))
                for (key in listOf("advertising", "watermark")) {
                    entry.optJSONObject(key)?.let { session.put(key, expand(it, vars)) }
                }
                entry.optJSONObject("playerExperience")?.let { session.put("playerExperience", experience(it, caps)) }
            }
            "offline" -> {
                if (!caps.optBoolean("persistentState") || body.optString("contentType", "vod") != "vod") {
                    throw Problem(400, "offline_not_supported", "Offline licences need persistent VOD playback.", false)
                }
                val operation = body.optString("operation")
                val id = when (operation) {
                    "acquire" -> (offlineLicenses.entries.firstOrNull { it.value == contentId }?.key ?: "ol-${hex(8)}")
                        .also { offlineLicenses[it] = contentId }
                    "renew", "release" -> body.optString("offlineLicenseId").also {
                        if (offlineLicenses[it] != contentId) {
                            throw Problem(404, "offline_license_not_found", "This offline licence is unknown or released.", false)
                        }
                    }
                    else -> throw Problem(400, "invalid_operation", "Use acquire, renew or release.", false)
                }
                grants[token] = Grant(operation, id, entry, expiresAt)
                for (key in listOf("licenseDurationSeconds", "playbackDurationSeconds", "renewalDurationSeconds")) {
                    policy.put(key, entry.getLong(key))
                }
                session.put("playbackMode", "offline").put("offlineLicenseId", id).put("contentType", "vod")
                    .put("authorizationExpiresAt", expiresAt.toString())
                    .put("policy", policy.put("persistent", true).put("renewAllowed", entry.optBoolean("renewAllowed", true)))
            }
            else -> throw Problem(400, "playback_mode_unsupported", "Use streaming or offline.", false)
        }
        x.sendJson(200, session)
    }

    private fun authorization(token: String) =
        JSONObject().put("headerName", "Authorization").put("scheme", "Bearer").put("value", token)

    private fun release(x: HttpExchange, sessionId: String) {
        x.expect("POST")
        val token = streams[sessionId]
            ?: throw Problem(404, "session_not_found", "The playback session is unknown or already released.", false)
        if (x.bearer() != token) {
            throw Problem(401, "release_unauthorized", "The release authorization is not valid.", false)
        }
        streams.remove(sessionId)
        grants.values.removeIf { it.operation == "streaming" && it.reference == sessionId }
        releasedSessions += sessionId
        x.sendJson(200, JSONObject().put("sessionId", sessionId).put("released", true))
    }

    /** The Widevine licence server: answers the device's key requests for a session's token. */
    private fun license(x: HttpExchange) {
        x.expect("POST")
        val grant = x.bearer()?.let(grants::get)
            ?: throw Problem(401, "license_unauthorized", "The licence token is not valid.", false)
        if (grant.expiresAt.isBefore(Instant.now())) {
            throw Problem(401, "license_token_expired", "The licence token expired.", false)
        }
        // The licence request must be a JSON object with a type and base64 initData, and the
        // answer is JSON holding only the type and, except for release, the two durations from the
        // catalog entry, with no licence bytes, whereas a Widevine licence server takes the
        // device's binary key request and answers with a binary licence.
        val request = x.json()
        val type = request.optString("type")
        val allowed = when (type) {
            "streaming" -> grant.operation == "streaming"
            "offline" -> grant.operation == "acquire" || grant.operation == "renew"
            else -> type == "release" && grant.operation == "release"
        }
        if (!allowed) throw Problem(403, "license_type_mismatch", "This token does not grant a $type licence.", false)
        val initData = runCatching { Base64.getDecoder().decode(request.optString("initData")) }.getOrNull()
        if (type != "release" && (initData == null || initData.isEmpty())) {
            throw Problem(400, "license_request_invalid", "The key request carries no initialization data.", false)
        }
        licenseRequests += request
        val answer = JSONObject().put("type", type)
        if (type == "release") {
            offlineLicenses.remove(grant.reference)
        } else {
            answer.put("licenseDurationSeconds", grant.entry.getLong("licenseDurationSeconds"))
                .put("playbackDurationSeconds", grant.entry.getLong("playbackDurationSeconds"))
        }
        x.sendJson(200, answer)
    }

    // Player configuration, playlist and catalog.

    private fun playerConfiguration(x: HttpExchange) {
        x.expect("POST")
        x.viewer()
        val body = x.json()
        val entry = entry(body.optString("contentId"))
        val caps = body.optJSONObject("platformCapabilities")
            ?: throw Problem(400, "invalid_request", "platformCapabilities is required.", false)
        val experience = entry.optJSONObject("playerExperience") ?: catalog.getJSONObject("experience")
        x.sendJson(200, JSONObject().put("contractVersion", 1).put("contentId", entry.getString("contentId"))
            .put("playerExperience", experience(experience, caps)))
    }

    /** A remote experience for the requesting platform; features follow what the client offers. */
    private fun experience(source: JSONObject, caps: JSONObject): JSONObject {
        val offered = caps.optJSONArray("features").strings()
        val features = JSONObject()
        for (key in listOf("playlist", "quality", "audio", "captions")) {
            features.put(key, JSONObject().put("state", if (key in offered) "eligible" else "unsupported"))
        }
        return JSONObject().put("contractVersion", 1).put("revision", "rev-${Integer.toHexString(source.toString().hashCode())}")
            .put("clientPlatform", caps.optString("clientPlatform"))
            .put("configuration", JSONObject().put("ui", source.getJSONObject("ui"))
                .put("playback", source.getJSONObject("playback")))
            .put("features", features)
            .also { out -> source.optJSONArray("appUiOverrideAllowlist")?.let { out.put("appUiOverrideAllowlist", it) } }
    }

    private fun playlist(x: HttpExchange) {
        x.expect("GET")
        x.viewer()
        val platform = x.query()["platform"]?.takeIf { it.isNotBlank() }
            ?: throw Problem(400, "invalid_request", "The platform parameter is required.", false)
        val rows = items().filter { item -> item.optJSONArray("platforms")?.strings()?.contains(platform) ?: true }
            .map { JSONObject().put("contentId", it.getString("contentId")).put("title", it.getString("title"))
                .put("contentType", "vod") }
        x.sendJson(200, JSONObject().put("contractVersion", 1).put("platform", platform).put("items", JSONArray(rows)))
    }

    private fun catalogItems(x: HttpExchange) {
        x.expect("GET")
        val rows = items().map { item ->
            presentation(item).put("contentId", item.getString("contentId")).put("title", item.getString("title"))
                .put("contentType", "vod").put("chapters", item.optJSONArray("chapters") ?: JSONArray())
                .put("transcript", item.optJSONArray("transcript") ?: JSONArray())
        }
        x.sendJson(200, JSONObject().put("contractVersion", 1).put("items", JSONArray(rows)))
    }

    /** Poster and thumbnail cues of an entry with a preview. */
    private fun presentation(entry: JSONObject): JSONObject {
        val json = JSONObject()
        val preview = entry.optString("preview").ifEmpty { return json }
        val base = "$root/assets/previews/${catalog.getString("previewVersion")}/$preview"
        json.put("poster", "$base/poster.jpg")
        val step = entry.optInt("thumbnailSeconds")
        val duration = entry.optInt("durationSeconds")
        if (step > 0) {
            json.put("thumbnails", JSONArray((0 until duration step step).map {
                JSONObject().put("start", it).put("end", minOf(it + step, duration)).put("url", "$base/thumbnail-$it.jpg")
            }))
        }
        return json
    }

    // Reports.

    private fun diagnostics(x: HttpExchange) {
        x.expect("POST")
        x.viewer()
        val origin = x.requestHeaders.getFirst("Origin")
        if (origin != null && origin != root.removeSuffix(BASE)) {
            throw Problem(403, "origin_not_allowed", "Cross-site upload refused.", false)
        }
        val body = x.json()
        val events = body.optJSONArray("events")
        if (events == null || events.length() == 0) throw Problem(400, "invalid_request", "No diagnostic events.", false)
        diagnostics += body
        x.sendJson(202, JSONObject().put("accepted", events.length()))
    }

    private fun quality(x: HttpExchange) {
        x.expect("POST")
        if (x.bearer() == null) throw Problem(401, "authentication_required", "A viewer token is required.", false)
        val body = x.json()
        val samples = body.optJSONArray("samples")
        if (body.optInt("schemaVersion") != 1 || samples == null) {
            throw Problem(400, "invalid_request", "Send schemaVersion 1 samples.", false)
        }
        for (index in 0 until samples.length()) {
            val sample = samples.optJSONObject(index)
            if (sample == null || sample.optString("playbackId").isBlank() || sample.optString("contentId").isBlank()) {
                throw Problem(400, "invalid_request", "Sample $index lacks playbackId or contentId.", false)
            }
        }
        qualityReports += body
        x.sendJson(202, JSONObject().put("accepted", samples.length()))
    }

    // Media, images and the ad tag.

    private fun media(x: HttpExchange, path: String) {
        x.expect("GET")
        // An item's media has its own URLs under media/{contentId}/, as on a real backend, so its
        // downloads are its own; the files behind them are shared.
        val file = path.split('/').let { p ->
            if (items().any { it.getString("contentId") == p.getOrNull(1) }) (p.take(1) + p.drop(2)).joinToString("/") else path
        }
        val bytes = file.takeIf { p -> p.split('/').none { it.isEmpty() || it == "." || it == ".." } }?.let(::resource)
            ?: throw Problem(404, "not_found", "No such media file.", false)
        x.responseHeaders.set("Accept-Ranges", "bytes")
        val type = CONTENT_TYPES[file.substringAfterLast('.')] ?: "application/octet-stream"
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(x.requestHeaders.getFirst("Range").orEmpty())
            ?: return x.send(200, type, bytes)
        val start = range.groupValues[1].toInt()
        val end = minOf(range.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE, bytes.size - 1)
        if (start > end) throw Problem(416, "range_not_satisfiable", "The range lies outside the file.", false)
        x.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        x.send(206, type, bytes.copyOfRange(start, end + 1))
    }

    /** Poster, thumbnail and logo pictures: a solid-colour PNG per path, for known previews only. */
    private fun image(x: HttpExchange, route: String) {
        x.expect("GET")
        val match = Regex("/assets/previews/([^/]+)/([a-z0-9-]+)/(poster|thumbnail-\\d+)\\.jpg").matchEntire(route)
        val known = route == "/assets/brand/logo.png" || match != null &&
            match.groupValues[1] == catalog.getString("previewVersion") &&
            items().any { it.optString("preview") == match.groupValues[2] }
        if (!known) throw Problem(404, "not_found", "No such image.", false)
        val poster = match?.groupValues?.get(3) == "poster"
        // Every image is a PNG sent as image/png, including the .jpg poster and thumbnail paths.
        // It is 160 by 90 for a poster and 64 by 36 otherwise (the logo included), filled with one
        // colour taken from the low 24 bits of the route's hash, so the same path always gives the
        // same picture.
        x.send(200, "image/png", png(if (poster) 160 else 64, if (poster) 90 else 36, route.hashCode() and 0xFFFFFF))
    }

    private fun adTag(x: HttpExchange) {
        x.expect("GET")
        val contentId = x.query()["contentId"].orEmpty()
        val adId = "ad-${Integer.toHexString(contentId.hashCode())}"
        x.send(200, "application/xml; charset=utf-8", """<?xml version="1.0" encoding="UTF-8"?>
            |<VAST version="4.0"><Ad id="$adId"><InLine><AdSystem>Stand-in ad server</AdSystem>
            |<AdTitle>Ad before ${contentId.escaped()}</AdTitle><Impression><![CDATA[$root/ads/impression?ad=$adId]]></Impression>
            |<Creatives><Creative id="$adId-linear"><Linear><Duration>00:00:05</Duration><MediaFiles>
            |<MediaFile delivery="streaming" type="application/dash+xml" width="320" height="180">
            |<![CDATA[$root/media/video/manifest.mpd]]></MediaFile>
            |</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>""".trimMargin())
    }

    // Helpers.

    private fun items(): List<JSONObject> =
        catalog.getJSONArray("items").let { a -> (0 until a.length()).map { entry(a.getJSONObject(it).getString("contentId")) } }

    /** The catalog entry with the defaults filled in, or 404 content_not_found. */
    private fun entry(contentId: String): JSONObject {
        val all = catalog.getJSONArray("items")
        val item = (0 until all.length()).map(all::getJSONObject).firstOrNull { it.getString("contentId") == contentId }
            ?: throw Problem(404, "content_not_found", "This content is not available.", false)
        return JSONObject(catalog.getJSONObject("defaults").toString())
            .also { merged -> item.keys().forEach { merged.put(it, item.get(it)) } }
    }

    /** A copy of a catalog value with {root}, {contentId} and {viewer} filled in. */
    private fun expand(value: Any, vars: Map<String, String>): Any = when (value) {
        is String -> vars.entries.fold(value) { text, (key, replacement) -> text.replace("{$key}", replacement) }
        is JSONObject -> JSONObject().also { out -> value.keys().forEach { out.put(it, expand(value.get(it), vars)) } }
        is JSONArray -> JSONArray((0 until value.length()).map { expand(value.get(it), vars) })
        else -> value
    }

    private fun JSONArray?.strings(): List<String> = this?.let { a -> (0 until a.length()).map(a::optString) }.orEmpty()

    private fun HttpExchange.expect(method: String) {
        if (requestMethod != method) throw Problem(405, "method_not_allowed", "Use $method here.", false)
    }

    private fun HttpExchange.bearer(): String? =
        requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.takeIf(String::isNotBlank)

    private fun HttpExchange.json(): JSONObject =
        runCatching { JSONObject(String(requestBody.readNBytes(1 shl 20), Charsets.UTF_8)) }
        .getOrElse { throw Problem(400, "invalid_request", "The body is not a JSON object.", false) }

    private fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&').filter(String::isNotEmpty)
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
            URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

    private fun HttpExchange.sendJson(status: Int, body: JSONObject) = send(status, "application/json", body.toString())

    private fun HttpExchange.send(status: Int, type: String, body: String) = send(status, type, body.toByteArray(Charsets.UTF_8))

    private fun HttpExchange.send(status: Int, type: String, body: ByteArray) {
        responseHeaders.set("Content-Type", type)
        responseHeaders.set("Cache-Control", "no-store")
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.write(body)
    }

    private fun String.escaped() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun bytes(count: Int) = ByteArray(count).also(random::nextBytes)

    private fun hex(count: Int) = bytes(count).joinToString("") { "%02x".format(it) }

    companion object {
        const val SESSION_COOKIE = "drmx_php_sample"
        private const val BASE = "/php-sample"
        private val CONTENT_TYPES = mapOf(
            "mpd" to "application/dash+xml", "m4s" to "video/iso.segment", "mp4" to "video/mp4",
            "m4a" to "audio/mp4", "m4v" to "video/mp4", "webm" to "video/webm", "vtt" to "text/vtt",
            "mp3" to "audio/mpeg", "xml" to "application/xml", "json" to "application/json",
        )

        /** Starts a backend on a free port and points drmx.sample.siteRoot at it. */
        @JvmStatic
        fun start(): StubBackend = StubBackend(
            requireNotNull(System.getProperty("drmx.stub.keystore")) { "Set drmx.stub.keystore to the build's localhost.p12." }
        ).also { System.setProperty("drmx.sample.siteRoot", it.root) }

        /** A file of stubs/data: from the test class path, else from the directory drmx.stub.data (default stubs/data). */
        private fun resource(path: String): ByteArray? =
            StubBackend::class.java.getResourceAsStream("/$path")?.use { it.readBytes() }
                ?: File(System.getProperty("drmx.stub.data", "stubs/data"), path).takeIf(File::isFile)?.readBytes()

        /** A width x height PNG of one RGB colour. */
        private fun png(width: Int, height: Int, rgb: Int): ByteArray {
            val out = ByteArrayOutputStream()
            fun chunk(type: String, data: ByteArray) {
                val typed = type.toByteArray(Charsets.US_ASCII) + data
                out.write(ByteBuffer.allocate(4).putInt(data.size).array())
                out.write(typed)
                out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
            }
            out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(byteArrayOf(8, 2, 0, 0, 0)).array())
            val row = ByteArray(1 + width * 3) { if (it == 0) 0 else (rgb shr (16 - 8 * ((it - 1) % 3))).toByte() }
            val pixels = ByteArrayOutputStream()
            DeflaterOutputStream(pixels).use { deflate -> repeat(height) { deflate.write(row) } }
            chunk("IDAT", pixels.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
