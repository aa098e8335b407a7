package com.bradavio.drmx.samples.phone

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.bradavio.drmx.player.ControlIcon
import com.bradavio.drmx.stubs.StubBackend
import com.bradavio.drmx.stubs.StubDevice
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Set-up shared by the sample job tests: the stand-in backend over HTTPS and the Widevine and
 * decoder stand-ins, MainActivity started as the host starts it, and a bounded wait on the main
 * looper while real time passes for the background work.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SampleJobTest {
    protected lateinit var backend: StubBackend
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startSample() {
        StubDevice.install()
        // A validated network, which downloads require. The download runtime lives for the process
        // and watches the network from the first test that starts it, so every test sets this.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        backend = StubBackend.start()
        controller = Robolectric.buildActivity(MainActivity::class.java, prepare()).setup()
    }

    @After
    fun stopSample() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        backend.close()
    }

    /** Sets the device up before the activity starts and gives its start intent. */
    protected open fun prepare(): Intent? = null

    /** Idles the main looper in 10 ms steps until [done] holds, for at most [timeoutMs] of real time. */
    protected fun await(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("Timed out waiting for $what; status '${activity.status.text}'", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Every view under the window, depth first. */
    protected fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The shown text views (buttons, switches) whose text is [text]. */
    protected fun shown(text: String) = views().filterIsInstance<TextView>().filter { it.text.toString() == text && it.isShown }

    protected fun labelled(text: String): TextView = shown(text).first()

    /** The shown view whose content description starts with [description]. */
    protected fun described(description: String): View =
        views().first { it.contentDescription?.startsWith(description) == true && it.isShown }

    /** The player view's own control (media3's controller stays hidden) described [description]. */
    protected fun control(description: String): View = views().filterIsInstance<ImageButton>()
        .first { it.drawable is ControlIcon && it.contentDescription == description && it.visibility == View.VISIBLE }

    protected fun click(view: View) {
        assertTrue("${view.contentDescription ?: (view as? TextView)?.text} is disabled", view.isEnabled)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun selected() = activity.player.selectedItem?.contentId
}
