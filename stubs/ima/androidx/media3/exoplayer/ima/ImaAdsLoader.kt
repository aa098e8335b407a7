/*
 * Stand-in for androidx.media3.exoplayer.ima.ImaAdsLoader (media3-exoplayer-ima, which is not
 * served here). It is a plain ad service: it requests the ad tag over HTTP(S), reports the outcome
 * through the real IMA AdEvent and AdErrorEvent types, and hands media3 an ad playback state with
 * no ad groups, so the content plays. It plays no ad media. Only the members DrmXPlayer calls exist.
 */
package androidx.media3.exoplayer.ima

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AdPlaybackState
import androidx.media3.common.AdViewProvider
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

@UnstableApi
class ImaAdsLoader private constructor(private val builder: Builder) : AdsLoader {
    /** Collects the settings DrmXPlayer passes; the timeouts bound the ad tag request. */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        internal var vastLoadTimeoutMs = 5_000
        internal var mediaLoadTimeoutMs = 8_000
        internal var adPreloadTimeoutMs = 10_000L
        internal var focusSkipButtonWhenAvailable = true
        internal var adEventListener: AdEvent.AdEventListener? = null
        internal var adErrorListener: AdErrorEvent.AdErrorListener? = null

        fun setVastLoadTimeoutMs(value: Int) = apply { vastLoadTimeoutMs = value }
        fun setMediaLoadTimeoutMs(value: Int) = apply { mediaLoadTimeoutMs = value }
        fun setAdPreloadTimeoutMs(value: Long) = apply { adPreloadTimeoutMs = value }
        fun setFocusSkipButtonWhenAvailable(value: Boolean) = apply { focusSkipButtonWhenAvailable = value }
        fun setAdEventListener(listener: AdEvent.AdEventListener) = apply { adEventListener = listener }
        fun setAdErrorListener(listener: AdErrorEvent.AdErrorListener) = apply { adErrorListener = listener }
        fun build() = ImaAdsLoader(this)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    // Ad playback states already loaded, by ads id, so a re-prepared source does not ask again.
    private val loaded = HashMap<Any, AdPlaybackState>()
    private var request = 0
    private var player: Player? = null

    override fun setPlayer(player: Player?) {
        this.player = player
    }

    override fun release() {
        request++
        player = null
    }

    override fun setSupportedContentTypes(vararg contentTypes: Int) = Unit

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener
    ) {
        loaded[adsId]?.let { eventListener.onAdPlaybackState(it); return }
        val current = ++request
        Thread({
            val error = runCatching { requestAdTag(adTagDataSpec) }.exceptionOrNull()
            mainHandler.post {
                if (current != request) return@post
                // Either way the content plays without ad groups; a failure is reported first.
                val state = AdPlaybackState(adsId)
                if (error != null) {
                    val adError = error as? AdError ?: AdError(
                        AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, error.toString()
                    )
                    builder.adErrorListener?.onAdError(StubAdErrorEvent(adError, adsId))
                    eventListener.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(adError), adTagDataSpec)
                } else {
                    loaded[adsId] = state
                    builder.adEventListener?.onAdEvent(StubAdEvent(AdEvent.AdEventType.LOADED))
                    builder.adEventListener?.onAdEvent(StubAdEvent(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED))
                }
                eventListener.onAdPlaybackState(state)
            }
        }, "ImaAdsLoader").start()
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        request++
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) = Unit

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
        exception: IOException
    ) = Unit

    /** Fetches the tag; a non-2xx answer or a body that is not VAST/VMAP throws an AdError. */
    private fun requestAdTag(dataSpec: DataSpec) {
        val connection = URL(dataSpec.uri.toString()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = builder.vastLoadTimeoutMs
            connection.readTimeout = builder.vastLoadTimeoutMs
            val status = connection.responseCode
            if (status !in 200..299) {
                throw AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, "HTTP $status")
            }
            val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            if (!body.contains("<VAST") && !body.contains("<vmap:VMAP")) {
                throw AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_MALFORMED_RESPONSE, "Not a VAST or VMAP document")
            }
        } finally {
            connection.disconnect()
        }
    }

    private class StubAdEvent(private val type: AdEvent.AdEventType) : AdEvent {
        override fun getType() = type
        override fun getAd(): Ad? = null
        override fun getAdData(): Map<String, String> = emptyMap()
    }

    private class StubAdErrorEvent(private val error: AdError, private val context: Any) : AdErrorEvent {
        override fun getError() = error
        override fun getUserRequestContext() = context
    }
}
