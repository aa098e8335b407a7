package com.bradavio.drmx.stubs

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.bradavio.drmx.player.*
import com.bradavio.drmx.samples.phone.DemoConfiguration
import com.bradavio.drmx.samples.phone.DemoSessionLoginClient
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubMediaDrm::class])
class ScratchDBackendTest {
    private val backend = StubBackend.start()
    @After fun close() = backend.close()

    private fun <T> await(block: ((T) -> Unit) -> Unit): T {
        var out: T? = null; var done = false
        block { out = it; done = true }
        repeat(300) { if (!done) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) } }
        assertTrue("timed out", done)
        @Suppress("UNCHECKED_CAST") return out as T
    }

    private fun caps(persistent: Boolean) = PlaybackPlatformCapabilities("android", listOf("widevine"), listOf("dash"), 1080, false, persistent, "L1", "1", "1.0")

    @Test fun signInAndSessions() {
        val login = DemoSessionLoginClient()
        val cookie = await<Result<String>> { cb -> login.signIn(DemoConfiguration.loginEndpoint) { cb(it) } }.getOrThrow()
        println("cookie=$cookie")
        val preview = await<Result<String>> { cb -> login.signIn(DemoConfiguration.loginEndpoint, true) { cb(it) } }
        println("preview=$preview")
        val client = PlaybackSessionClient()
        val s = await<Result<PlaybackSession>> { cb -> client.createStreamingSession(DemoConfiguration.sessionEndpoint, "stub-watermark", caps(false),
            customerAuthenticationHeaders = mapOf("Cookie" to cookie), callback = object : PlaybackSessionCallback { override fun complete(result: Result<PlaybackSession>) = cb(result) }) }
        println("session=$s")
        val w = s.getOrThrow(); assertNotNull(w.watermark)
        val e = await<Result<PlaybackSession>> { cb -> client.createStreamingSession(DemoConfiguration.sessionEndpoint, "stub-experience", caps(false),
            customerAuthenticationHeaders = mapOf("Cookie" to cookie), callback = object : PlaybackSessionCallback { override fun complete(result: Result<PlaybackSession>) = cb(result) }) }.getOrThrow()
        println("experience=" + DrmXRemoteExperience.resolve(e.playerExperience!!))
        val a = await<Result<PlaybackSession>> { cb -> client.createStreamingSession(DemoConfiguration.sessionEndpoint, "stub-ads-vast", caps(false),
            customerAuthenticationHeaders = mapOf("Cookie" to cookie), callback = object : PlaybackSessionCallback { override fun complete(result: Result<PlaybackSession>) = cb(result) }) }.getOrThrow()
        println("ads=" + a.advertising + " branding=" + a.playerBranding)
        val p = await<Result<PlaybackSession>> { cb -> client.createStreamingSession(DemoConfiguration.sessionEndpoint, DemoConfiguration.contentId, caps(false),
            customerAuthenticationHeaders = mapOf("Cookie" to cookie), callback = object : PlaybackSessionCallback { override fun complete(result: Result<PlaybackSession>) = cb(result) }) }.getOrThrow()
        println("plain=" + p.presentation)
        val bad = await<Result<PlaybackSession>> { cb -> client.createStreamingSession(DemoConfiguration.sessionEndpoint, "nope", caps(false),
            customerAuthenticationHeaders = mapOf("Cookie" to cookie), callback = object : PlaybackSessionCallback { override fun complete(result: Result<PlaybackSession>) = cb(result) }) }
        println("bad=" + bad.exceptionOrNull()?.let { (it as PlaybackSessionException).let { x -> "${x.code} ${x.status} ${x.retryable} ${x.requestId} ${x.message}" } })
        val nocookie = await<Result<PlaybackSession>> { cb -> client.createStreamingSession(DemoConfiguration.sessionEndpoint, "nope", caps(false),
            callback = object : PlaybackSessionCallback { override fun complete(result: Result<PlaybackSession>) = cb(result) }) }
        println("nocookie=" + nocookie.exceptionOrNull())
        println("release=" + await<Result<Boolean>> { cb -> client.release(w) { cb(it) } })
        println("release again=" + await<Result<Boolean>> { cb -> client.release(w) { cb(it) } })
        val conf = await<Result<org.json.JSONObject>> { cb -> client.playerConfiguration("${DemoConfiguration.siteRoot}/api/drmx/player-configuration", "video-FreshOil-2", caps(false), mapOf("Cookie" to cookie)) { cb(it) } }
        println("conf=" + conf.map { DrmXRemoteExperience.resolve(it.getJSONObject("playerExperience")) })
        val pl = await<Result<List<DrmXPlaylistItem>>> { cb -> client.playlist("${DemoConfiguration.siteRoot}/api/drmx/playlist", "android", mapOf("Cookie" to cookie)) { cb(it) } }
        println("playlist=" + pl.map { it.map(DrmXPlaylistItem::contentId) })
        val cat = DrmXCatalogClient()
        val items = await<Result<List<DrmXPlaylistItem>>> { cb -> cat.load("${DemoConfiguration.siteRoot}/api/drmx/catalog") { cb(it) } }.getOrThrow()
        println("catalog0=" + items[0] + "\n" + items[3].presentation)
        println("requests=" + backend.requests.joinToString("\n"))
    }

    @Test fun offline() {
        val cookie = backend.signIn()
        val context = RuntimeEnvironment.getApplication()
        val manager = DrmXOfflineManager(context)
        val h = mapOf("Cookie" to cookie)
        val cb = { f: (Result<DrmXOfflineLicenseInfo>) -> Unit -> object : DrmXOfflineLicenseCallback { override fun complete(result: Result<DrmXOfflineLicenseInfo>) = f(result) } }
        val acquired = await<Result<DrmXOfflineLicenseInfo>> { f -> manager.acquireLicense(DemoConfiguration.sessionEndpoint, "stub-short-license", caps(true), h, cb(f)) }
        println("acquired=$acquired")
        val renewed = await<Result<DrmXOfflineLicenseInfo>> { f -> manager.renewLicense(DemoConfiguration.sessionEndpoint, "stub-short-license", caps(true), h, cb(f)) }
        println("renewed=$renewed")
        val released = await<Result<DrmXOfflineLicenseInfo>> { f -> manager.releaseLicense(DemoConfiguration.sessionEndpoint, "stub-short-license", caps(true), h, cb(f)) }
        println("released=$released")
        println("license requests=" + backend.licenseRequests)
        println("requests=" + backend.requests.joinToString("\n"))
    }
}
