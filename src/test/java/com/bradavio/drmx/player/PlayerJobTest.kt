/*
 * Gives the player job tests a shared Robolectric harness. Before each test, StubDevice is
 * installed and a StubBackend is started. Players built by newPlayer write their events, reports
 * and errors into this instance's lists. Tests then call open, which prepares a session against
 * the backend's playback-session endpoint, and await or idle to drive the paused main looper.
 * Teardown closes every resource registered through closedAfter, newest first, and then stops the
 * backend. Because backend is lateinit, endpoint and open only work after the @Before method has
 * run.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.os.Looper
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import com.bradavio.drmx.stubs.StubBackend
import com.bradavio.drmx.stubs.StubDevice
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Set-up shared by the library job tests: the stand-in backend over HTTPS, the Widevine and
 * decoder stand-ins, players that record what they emit, and a bounded wait on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PlayerJobTest {
    /**
     * Assigned in startStandIns, so reading it earlier (for example through endpoint) throws. The
     * URL of every request the tests make is built from its root.
     */
    protected lateinit var backend: StubBackend
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 creates a new instance for each test method, so these lists start empty in every
     * test and are filled only by players made through newPlayer.
     */
    protected val events = mutableListOf<DrmXPlaybackEvent>()
    protected val reports = mutableListOf<DrmXReportEvent>()
    protected val errors = mutableListOf<PlaybackSessionException>()
    /**
     * Resources registered by closedAfter. stopStandIns closes them before the backend goes away.
     */
    private val opened = mutableListOf<AutoCloseable>()

    protected val endpoint get() = "${backend.root}/api/drmx/playback-session"

    @Before
    fun startStandIns() {
        StubDevice.install()
        backend = StubBackend.start()
    }

    @After
    fun stopStandIns() {
        // Closing in reverse shuts later resources before the ones they may depend on. runCatching
        // keeps one failing close from skipping the rest and from skipping backend.close.
        opened.asReversed().forEach { runCatching { it.close() } }
        backend.close()
    }

    /**
     * Registers the receiver for teardown and returns it unchanged, so it can be chained onto a
     * constructor call as newPlayer does.
     */
    protected fun <T : AutoCloseable> T.closedAfter(): T = also { opened += it }

    /**
     * Every callback the player exposes is wired into the shared lists here. Assertions on
     * names(), reportNames() and errors therefore only see players created through this method.
     */
    protected fun newPlayer(view: PlayerView? = null, factory: MediaSource.Factory? = null) =
        DrmXPlayer(context, view, mediaSourceFactory = factory).closedAfter().also { player ->
            player.onEvent = { events += it }
            player.onReport = { reports += it }
            player.listener = object : DrmXPlayerListener {
                override fun onError(error: PlaybackSessionException) { errors += error }
            }
        }

    /**
     * With signedIn false the header map is empty, so no sign-in cookie reaches the backend.
     * StreamingJobTest expects authentication_required with status 401 in that case.
     */
    protected fun DrmXPlayer.open(contentId: String, contentType: String = "vod", signedIn: Boolean = true) = prepare(
        endpoint, contentId, WidevineCapabilities.playbackCapabilities("android", context.resources.displayMetrics),
        contentType, if (signedIn) mapOf("Cookie" to backend.signIn()) else emptyMap()
    )

    protected fun names() = events.map { it.name }

    protected fun reportNames() = reports.map { it.name }

    /** Idles the main looper in 10 ms steps until [done] holds, for at most [timeoutMs] of real time. */
    protected fun await(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        // The deadline is wall-clock time, not looper time. A condition that never holds therefore
        // fails after about timeoutMs however far the virtual clock has moved.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The failure message lists the event names and error codes seen so far, which shows
            // where the flow stopped.
            assertTrue("Timed out waiting for $what; events ${names()}, errors ${errors.map { it.code }}",
                System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The short real sleep lets work that the main looper does not run make progress
            // between 10 ms looper steps.
            Thread.sleep(2)
        }
    }

    /** Lets [millis] of player time pass on the main looper. */
    protected fun idle(millis: Long) = repeat((millis / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }

    protected companion object {
        const val WAYMAKER = "waymaker4k-smart-vbr-6s-20260828"
        const val FRESH_OIL = "video-FreshOil-2"
    }
}
