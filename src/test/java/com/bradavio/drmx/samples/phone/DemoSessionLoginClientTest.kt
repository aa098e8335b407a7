package com.bradavio.drmx.samples.phone

import com.bradavio.drmx.player.awaitResult
import com.bradavio.drmx.stubs.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** L15: the demo sign-in and the public preview each give a session cookie; other endpoints are refused. */
@RunWith(RobolectricTestRunner::class)
class DemoSessionLoginClientTest {
    private lateinit var backend: StubBackend
    private val client = DemoSessionLoginClient()

    @Before fun setUp() { backend = StubBackend.start() }
    @After fun tearDown() { client.close(); backend.close() }

    @Test fun signInPreviewAndRefusal() {
        val cookie = Regex("drmx_php_sample=[0-9a-f]{32}; AWSALB=\\S+")
        val signedIn = awaitResult<String> { client.signIn(DemoConfiguration.loginEndpoint, it) }.getOrThrow()
        val preview = awaitResult<String> { client.signIn(DemoConfiguration.loginEndpoint, true, it) }.getOrThrow()
        assertTrue(signedIn, cookie.matches(signedIn) && cookie.matches(preview) && signedIn != preview)
        assertEquals(listOf("POST /php-sample/demo/sign-in", "GET /php-sample/"), backend.requests)
        // Any other endpoint throws on the caller's thread, before a request is made.
        assertTrue(runCatching { client.signIn("${backend.root}/api/drmx/playback-session") {} }.exceptionOrNull()
            is IllegalArgumentException)
        // A sign-in the site does not redirect (here 503) gives no cookie.
        backend.outage = true
        assertTrue(awaitResult<String> { client.signIn(DemoConfiguration.loginEndpoint, it) }.isFailure)
        assertEquals(3, backend.requests.size)
    }
}
