package com.bradavio.drmx.stubs

import android.media.MediaDrm
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubMediaDrm::class])
class ZzScratchEChainTest {
    private val requests = mutableListOf<JSONObject>()
    private val callback = object : MediaDrmCallback {
        override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest) = throw UnsupportedOperationException()
        override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): MediaDrmCallback.Response {
            val j = JSONObject(String(request.data)); synchronized(requests) { requests += j }
            val a = JSONObject().put("type", j.getString("type"))
            if (j.getString("type") != "release") a.put("licenseDurationSeconds", 600).put("playbackDurationSeconds", 300)
            return MediaDrmCallback.Response(a.toString().toByteArray())
        }
    }
    private fun manager() = DefaultDrmSessionManager.Builder()
        .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER).setMultiSession(true).build(callback)
    private val manifest = javaClass.classLoader!!.getResource("media/video/manifest.mpd")!!.toString()

    @Before fun setUp() { StubDevice.install() }

    @Test fun properties() {
        assertTrue(MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID))
        val d = MediaDrm(C.WIDEVINE_UUID)
        assertEquals("L1", d.getPropertyString("securityLevel"))
        System.setProperty("drmx.stub.securityLevel", "L3")
        assertEquals("L3", d.getPropertyString("securityLevel"))
        System.clearProperty("drmx.stub.securityLevel")
        d.close()
        FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID).release()
    }

    @Test fun plays() {
        val context = RuntimeEnvironment.getApplication()
        val player = ExoPlayer.Builder(context).build()
        val drm = manager()
        val source = DashMediaSource.Factory(DefaultDataSource.Factory(context)).setDrmSessionManagerProvider { drm }
            .createMediaSource(MediaItem.Builder().setUri(manifest)
                .setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri("https://license.invalid").build()).build())
        val states = mutableListOf<Int>()
        var error: Throwable? = null
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) { states += s }
            override fun onPlayerError(e: androidx.media3.common.PlaybackException) { error = e }
        })
        player.setMediaSource(source); player.prepare(); player.play()
        var maxPos = 0L
        for (i in 0 until 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(1)
            maxPos = maxOf(maxPos, player.currentPosition)
            if (error != null || player.playbackState == Player.STATE_ENDED) break
        }
        println("E-SCRATCH states=$states pos=$maxPos err=$error requests=$requests")
        error?.printStackTrace()
        println("E-SCRATCH tracks=" + player.currentTracks.groups.map { g -> (0 until g.length).map { g.getTrackFormat(it).let { f -> "${f.sampleMimeType}:${f.height}:${f.language}:${g.isTrackSupported(it)}" } } })
        assertTrue(states.contains(Player.STATE_READY))
        assertTrue(maxPos > 1000)
        player.release()
    }

    @Test fun offline() {
        val context = RuntimeEnvironment.getApplication()
        val ds = DefaultDataSource.Factory(context)
        val m = DashUtil.loadManifest(ds.createDataSource(), Uri.parse(manifest))
        val format = DashUtil.loadFormatWithDrmInitData(ds.createDataSource(), m.getPeriod(0))!!
        val helper = OfflineLicenseHelper(manager(), DrmSessionEventListener.EventDispatcher())
        val ks = helper.downloadLicense(format)
        println("E-SCRATCH ks=${String(ks)} dur=${helper.getLicenseDurationRemainingSec(ks)}")
        val ks2 = helper.renewLicense(ks)
        println("E-SCRATCH renewed=${String(ks2)} requests=$requests")
        val d = MediaDrm(C.WIDEVINE_UUID)
        println("E-SCRATCH ids=${d.offlineLicenseKeySetIds.map { String(it) }}")
        helper.releaseLicense(ks2)
        try { helper.getLicenseDurationRemainingSec(ks2); fail("restored released keys") } catch (e: Exception) { println("E-SCRATCH after release: $e / ${e.cause}") }
        helper.release()
        assertEquals(listOf("offline", "offline", "release"), requests.map { it.getString("type") })
    }
}
