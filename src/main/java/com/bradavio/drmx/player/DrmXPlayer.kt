/*
 * Wraps a Media3 ExoPlayer for Widevine-protected streaming, live and offline playback, with
 * optional IMA client-side ads. prepare asks the PlaybackSessionClient for a session, then builds
 * a MediaItem whose license URL, headers and height limit come from that session. prepareOffline
 * builds the same state from a stored license without any network session. A Player.Listener and a
 * two-second handler tick turn player state into playback events, report events and quality
 * samples, while a history store keeps resume positions and chosen track languages. A request
 * generation counter lets stop, close and newer prepare calls cancel late callbacks, and the
 * released flag blocks further use after close.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdEvent
import org.json.JSONObject
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The three media source factory parameters replace the default DefaultMediaSourceFactory
 * instances, and each one passes through configureDrmSessions before use. storageNamespace is
 * handed to the history store, so players built with different namespaces keep separate saved
 * positions and languages.
 */
public class DrmXPlayer @Throws(NoSuchAlgorithmException::class) @JvmOverloads constructor(
    context: Context,
    playerView: PlayerView? = null,
    private val sessionClient: PlaybackSessionClient = PlaybackSessionClient(),
    mediaSourceFactory: MediaSource.Factory? = null,
    private val offlineMediaSourceFactory: MediaSource.Factory? = null,
    storageNamespace: String = "default",
    liveMediaSourceFactory: MediaSource.Factory? = null
) : AutoCloseable {
    public var listener: DrmXPlayerListener? = null
    public var preferences: DrmXPlaybackPreferences = DrmXPlaybackPreferences()
    /**
     * The setter records that the host assigned defaults at least once, even with an equal value;
     * only then does beginExperience apply the default speed and mute state to the player.
     */
    public var playbackDefaults: DrmXPlaybackDefaults = DrmXPlaybackDefaults()
        set(value) {
            field = value
            hasConfiguredPlaybackDefaults = true
        }
    public var adsConfiguration: DrmXAdsConfiguration = DrmXAdsConfiguration()
    @Volatile
    public var provisioningConfiguration: DrmXProvisioningConfiguration? = null
    public var onEvent: ((DrmXPlaybackEvent) -> Unit)? = null
    public var onReport: ((DrmXReportEvent) -> Unit)? = null
    public var onQuality: ((DrmXQualitySample) -> Unit)? = null
    public var onPlaybackEnded: ((DrmXPlaybackInfo) -> Unit)? = null
    /**
     * onEvent, onReport and onQuality are called inside runCatching, so a throwing handler cannot
     * break playback. onPlayerExperience is called inside prepare's try block, so an exception
     * from it ends the session as player_configuration_invalid.
     */
    public var onPlayerExperience: ((JSONObject) -> Unit)? = null

    private val history = DrmXPlaybackHistory(context, storageNamespace)
    private val appContext = context.applicationContext
    private var adView = playerView
    /**
     * Regenerated by beginExperience for every playback. It is also passed to IMA as the ads id.
     */
    private var reportPlaybackId = UUID.randomUUID().toString()
    /**
     * Incremented before each report is built, so the first report of a playback carries sequence
     * 1. beginExperience resets it.
     */
    private var reportSequenceNumber = 0L
    /**
     * Derived from the UI mode. A television whose manufacturer is Amazon gives "fire-tv", any
     * other television gives "android-tv", and everything else gives "android". prepare overwrites
     * it with the caller's clientPlatform.
     */
    private var reportPlatform =
        if ((context.resources.configuration.uiMode and
                Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        ) {
            if (Build.MANUFACTURER.equals("Amazon", true)) "fire-tv" else "android-tv"
        } else "android"
    /**
     * sampleWatchTime feeds contentClock while content is playing and adClock while an ad is
     * playing. The report uses the seconds of whichever clock matches its category.
     */
    private var contentClock = DrmXWatchClock()
    private var adClock = DrmXWatchClock()
    /**
     * Deduplicates ad start and ad milestone reports within a playback. beginExperience resets it.
     */
    private val adLedger = DrmXAdEventLedger()
    /**
     * Created when the "authorizing" report is emitted. qualityAt holds the time of the last
     * emitted sample, which drives the 15-second cadence in progressTick.
     */
    private var quality: DrmXQualityAccumulator? = null
    private var qualityAt = 0L
    /**
     * Cached while the player is inside an ad, because once the ad ends the player no longer
     * exposes that ad's position or duration. For example, "adcomplete" reports lastAdDuration as
     * its playhead.
     */
    private var lastAdPosition = 0L
    private var lastAdDuration = 0L
    /**
     * Set by onHostStopped. The asynchronous prepare callback reads it so that content never
     * auto-starts while the host is in the background.
     */
    private var hostStopped = false
    /**
     * Counts ad breaks within a playback to build ids such as "break-2". The ad fields that follow
     * describe the current ad and are attached only to ad-category reports.
     */
    private var adBreakSequence = 0
    private var adId: String? = null
    private var adBreakId: String? = null
    private var adPosition: Int? = null
    private var adCount: Int? = null
    /**
     * Streamed VOD goes through sourceFactory, live goes through liveSourceFactory, and offline
     * goes through localSourceFactory when it was supplied. All of them use the same DRM provider
     * routing.
     */
    private val sourceFactory = configureDrmSessions(
        mediaSourceFactory ?: DefaultMediaSourceFactory(context)
    )
    private val liveSourceFactory = configureDrmSessions(
        liveMediaSourceFactory ?: DefaultMediaSourceFactory(context)
    )
    private val localSourceFactory = offlineMediaSourceFactory?.let(::configureDrmSessions)
    /**
     * Disallowing the player to exceed video constraints or renderer capabilities makes the max
     * video size a hard limit rather than a preference. Text is disabled here until
     * beginExperience applies the subtitle preference.
     */
    private val trackSelector = DefaultTrackSelector(context.applicationContext).apply {
        setParameters(
            buildUponParameters()
                .setExceedVideoConstraintsIfNecessary(false)
                .setExceedRendererCapabilitiesIfNecessary(false)
                .setPreferredAudioLanguage("en")
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        )
    }
    /**
     * Built with sourceFactory, so setMediaItem calls use it. Live and offline items bypass it
     * through setMediaSource.
     */
    public val media3Player: ExoPlayer = ExoPlayer.Builder(context)
        .setTrackSelector(trackSelector)
        .setMediaSourceFactory(sourceFactory)
        .build()
    /**
     * readyEmitted makes "ready" fire once per playback. buffering pairs each "bufferstart" with a
     * single "bufferend".
     */
    private var readyEmitted = false
    private var buffering = false
    private var adsLoader: ImaAdsLoader? = null
    private var currentSession: PlaybackSession? = null
    private var currentInfo: DrmXPlaybackInfo? = null
    private var offlineBranding = DrmXPlayerBranding()
    /**
     * requestedQualityHeight is the height currently selected. requestedQualityCeiling is the
     * upper bound that onTracksChanged uses to choose a height when the tracks change.
     */
    private var requestedQualityHeight: Int? = null
    private var requestedQualityCeiling: Int? = null
    private var watermarkView: DrmXWatermarkView? = null
    private var hasConfiguredPlaybackDefaults = false
    /**
     * emitEvent and emitReport do nothing while this is null, so events stop after stop() or
     * close.
     */
    private var preparedContentId: String? = null
    private var preparedIsLive = false
    private var preparedIsOffline = false
    /**
     * Holds the host's latest play or pause intent while a session request is still in flight. The
     * prepare callback applies it to playWhenReady.
     */
    private var requestedPlayback = false
    /**
     * Set only for VOD and offline content. pendingResume is the saved position to seek to on the
     * first READY, and saveProgress does nothing while it is still pending.
     */
    private var progressContentId: String? = null
    private var pendingResume: Long? = null
    /**
     * Set by a user seek and cleared in onEvents at the next READY, which then emits "seekend".
     */
    private var qualitySeekPending = false
    /**
     * Set on STATE_ENDED. It stops saveProgress and the "pause" event from firing after
     * completion.
     */
    private var completed = false
    public var isAdvertising: Boolean = false
        private set
    private var adRequestPending = false
    private var adClickAt: Long? = null
    private val released = AtomicBoolean(false)
    private val adOpening = DrmXAdOpening()
    /**
     * Every prepare, prepareOffline, stop and close increments this counter. Asynchronous
     * callbacks compare it with the value they captured and drop their work when the two differ.
     */
    private val requestGeneration = AtomicLong()
    /**
     * Bound to the player's application looper, so ticks and posted ad work run on the same thread
     * as the Player.Listener callbacks.
     */
    private val progressHandler by lazy { Handler(media3Player.applicationLooper) }
    /**
     * Runs every two seconds until release. It saves the position, samples the watch clocks, and
     * emits a quality sample once 15 seconds have passed since the last one. Progress events fire
     * only while playing and are limited by the tick granularity: with an interval of 10 seconds
     * they arrive about every 10 to 12 seconds.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            if (released.get()) return
            saveProgress()
            sampleWatchTime()
            val now = SystemClock.elapsedRealtime()
            quality?.advance(now)
            if (now - qualityAt >= 15_000L) emitQuality(now)
            if (media3Player.isPlaying &&
                now - lastProgressEventAt >= preferences.progressIntervalSeconds * 1000L
            ) {
                lastProgressEventAt = now
                if (isAdvertising || media3Player.isPlayingAd) emitReport("adprogress", "ad")
                else emitEvent("progress")
            }
            progressHandler.postDelayed(this, 2_000L)
        }
    }
    /**
     * Reset by beginExperience, so the first progress event of a playback waits a full interval.
     */
    private var lastProgressEventAt = 0L
    public val hasWatermark: Boolean get() = currentSession?.watermark != null
    /**
     * True while an ad request is outstanding or an ad is playing.
     */
    public val blocksPlaylistSelection: Boolean get() =
        adRequestPending || isAdvertising || media3Player.isPlayingAd
    /**
     * Installs a provider that is chosen per media item. An item with a keySetId uses offline
     * sessions. An item with DRM configuration and a set provisioningConfiguration uses
     * DrmXDrmSessions over HTTP, with a 10-second connect timeout and a 20-second read timeout.
     * Anything else falls back to Media3's default provider.
     */
    private fun configureDrmSessions(factory: MediaSource.Factory) = factory.apply {
        val defaultProvider = DefaultDrmSessionManagerProvider()
        setDrmSessionManagerProvider { mediaItem ->
            val configuration = mediaItem.localConfiguration?.drmConfiguration
            val provisioning = provisioningConfiguration
            when {
                configuration?.keySetId != null ->
                    DrmXOfflineDrmSessions.create(configuration)
                configuration != null && provisioning != null ->
                    DrmXDrmSessions.create(
                        configuration,
                        DefaultHttpDataSource.Factory()
                            .setConnectTimeoutMs(10_000)
                            .setReadTimeoutMs(20_000),
                        provisioning
                    )
                else -> defaultProvider.get(mediaItem)
            }
        }
    }
    /**
     * Streaming uses the session's branding, and offline uses the stored license branding.
     * releaseCurrentSession resets both.
     */
    public val playerBranding: DrmXPlayerBranding get() = currentSession?.playerBranding ?: offlineBranding
    public val playbackInfo: DrmXPlaybackInfo? get() = currentInfo
    public val selectedQualityHeight: Int? get() = requestedQualityHeight
    public val capabilities: DrmXPlayerCapabilities get() = DrmXPlayerContract.capabilities(reportPlatform)

    /**
     * Passes the requested height to the choice list, which can then reflect the current
     * selection.
     */
    public fun qualityChoices(): List<DrmXTrackChoice> =
        DrmXTrackSelection.qualityChoices(media3Player, currentInfo, requestedQualityHeight)

    public fun audioChoices(): List<DrmXTrackChoice> =
        DrmXTrackSelection.trackChoices(media3Player, C.TRACK_TYPE_AUDIO)

    public fun subtitleChoices(): List<DrmXTrackChoice> =
        DrmXTrackSelection.trackChoices(media3Player, C.TRACK_TYPE_TEXT)

    /**
     * Accepts only ids present among the available audio choices. The language is stored only when
     * rememberTracks is enabled and the selection succeeded.
     */
    public fun selectAudioTrack(id: String): Boolean {
        val choice = audioChoices().firstOrNull { it.id == id && it.available } ?: return false
        if (!DrmXTrackSelection.selectTrack(media3Player, C.TRACK_TYPE_AUDIO, id)) return false
        if (preferences.rememberTracks) history.audioLanguage = choice.language
        emitEvent("audiochange")
        return true
    }

    /**
     * A null id turns subtitles off and stores "off", which beginExperience later treats as
     * disabled. An id missing from the choices still goes to selectTrack; if that succeeds, a null
     * language is stored.
     */
    public fun selectSubtitleTrack(id: String?): Boolean {
        val choice = subtitleChoices().firstOrNull { it.id == id && it.available }
        if (!DrmXTrackSelection.selectTrack(media3Player, C.TRACK_TYPE_TEXT, id)) return false
        if (preferences.rememberTracks) {
            history.subtitleLanguage = if (id == null) "off" else choice?.language
        }
        emitEvent("captionchange")
        return true
    }

    /**
     * Requires an active playback. Setting the ceiling together with the height keeps the choice
     * as the cap when onTracksChanged reselects video later.
     */
    public fun selectQuality(height: Int?): Boolean {
        val info = currentInfo ?: return false
        if (!DrmXTrackSelection.selectVideo(media3Player, info, height)) return false
        requestedQualityHeight = height; requestedQualityCeiling = height
        return true
    }

    /**
     * Attaches the view and the overlay, registers the listener, and starts the progress tick two
     * seconds later.
     */
    init {
        playerView?.player = media3Player
        bindAdView(playerView)
        media3Player.addListener(object : Player.Listener {
            // Runs after every event batch. It handles a "ready" that was deferred by an ad break
            // and completes a pending seek once the player is READY.
            override fun onEvents(player: Player, events: Player.Events) {
                readyAfterAd()
                if (qualitySeekPending && player.playbackState == Player.STATE_READY) {
                    qualitySeekPending = false
                    emitEvent("seekend")
                }
            }
            // Ignores state changes while advertising, apart from sampling watch time.
            override fun onPlaybackStateChanged(playbackState: Int) {
                val info = currentInfo ?: return
                sampleWatchTime()
                if (isAdvertising || media3Player.isPlayingAd) return
                // listener.onReady is called on every READY, while "ready" is emitted only once
                // per playback.
                if (playbackState == Player.STATE_READY) {
                    if (buffering) {
                        buffering = false
                        emitEvent("bufferend")
                    }
                    // The saved position is used only if it is at least 3 s, the duration is
                    // known, and it lies more than 5 s before the end. For example, 118 s of 120 s
                    // is dropped because 118 s is not below 115 s.
                    pendingResume?.let { requestedPosition ->
                        pendingResume = null
                        val duration = media3Player.duration
                        if (requestedPosition >= 3_000L && duration > 0L &&
                            requestedPosition < duration - 5_000L &&
                            media3Player.isCurrentMediaItemSeekable
                        ) media3Player.seekTo(requestedPosition)
                    }
                    listener?.onReady(info)
                    if (!readyEmitted) {
                        readyEmitted = true
                        emitEvent("ready")
                    }
                }
                if (playbackState == Player.STATE_BUFFERING && !buffering) {
                    buffering = true
                    emitEvent("bufferstart")
                }
                // The stored position is cleared to 0 so the content restarts next time. completed
                // is set before stop so that stop's own saveProgress cannot overwrite that 0. info
                // was captured before stop cleared currentInfo.
                if (playbackState == Player.STATE_ENDED) {
                    emitEvent("complete")
                    completed = true
                    progressContentId?.let { history.save(it, 0L) }
                    stop()
                    onPlaybackEnded?.invoke(info)
                }
            }

            // A pause or buffering stall saves the position at once instead of waiting for the
            // next tick.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                sampleWatchTime()
                if (isAdvertising || media3Player.isPlayingAd) return
                if (isPlaying) {
                    currentInfo?.let {
                        listener?.onPlaying(it)
                        emitEvent("play")
                    }
                } else saveProgress()
            }

            // Emits "pause" only when content that is READY loses playWhenReady. Ads, completion,
            // and pauses taken before readiness are excluded.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (isAdvertising || media3Player.isPlayingAd || playWhenReady ||
                    currentInfo == null || completed || media3Player.playbackState != Player.STATE_READY
                ) return
                emitEvent("pause")
            }

            // Only user seeks outside ads count. The matching "seekend" comes from onEvents.
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                if (!isAdvertising && !media3Player.isPlayingAd &&
                    reason == Player.DISCONTINUITY_REASON_SEEK
                ) {
                    qualitySeekPending = true
                    emitEvent("seek")
                }
            }

            // Collects the heights of video tracks the license allows and picks the preferred one
            // at or below the ceiling. If that height cannot be selected, it falls back to
            // automatic selection. If even that fails, it reports an error and stops, so
            // listener.onTracksChanged is not called in that case.
            override fun onTracksChanged(tracks: Tracks) {
                if (isAdvertising || media3Player.isPlayingAd) return
                currentInfo?.let { info ->
                    if (tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO }) {
                        val availableHeights = tracks.groups
                            .filter { it.type == C.TRACK_TYPE_VIDEO }
                            .flatMap { group ->
                                (0 until group.length)
                                    .filter { DrmXTrackSelection.videoAllowed(group, it, info) }
                                    .map { group.getTrackFormat(it).height }
                            }
                        requestedQualityHeight = DrmXTrackSelection.preferredHeight(
                            availableHeights,
                            requestedQualityCeiling
                        )
                        if (!DrmXTrackSelection.selectVideo(
                                media3Player, info, requestedQualityHeight
                            )
                        ) {
                            requestedQualityHeight = null
                            if (!DrmXTrackSelection.selectVideo(media3Player, info, null)) {
                                listener?.onError(
                                    PlaybackSessionException(
                                        "no_supported_licensed_video",
                                        "No video track meets this license and the device's DRM capabilities."
                                    )
                                )
                                stop()
                                return
                            }
                        }
                    }
                }
                listener?.onTracksChanged(tracks)
            }

            // Only a network connection failure is marked retryable; every other error code is
            // not.
            override fun onPlayerError(error: PlaybackException) {
                emitEvent("error", "media3_playback_failed")
                listener?.onError(
                    PlaybackSessionException(
                        "media3_playback_failed",
                        "Protected playback failed on this Android device.",
                        cause = error,
                        retryable = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    )
                )
                stop()
            }
        })
        // Starts the recurring tick. Each run reschedules itself and ends only after release.
        progressHandler.postDelayed(progressTick, 2_000L)
    }

    /**
     * Resets the player and any previous session, then starts the session request. The result
     * arrives in complete(), which checks that the request is still current before building the
     * MediaItem. If Widevine is unavailable, the error is reported after beginExperience has
     * already emitted "authorizing".
     */
    public fun prepare(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        contentType: String = "vod",
        customerAuthenticationHeaders: Map<String, String> = emptyMap(),
        playWhenReady: Boolean = true,
        advertising: DrmXAdvertisingConfiguration? = null
    ) {
        check(!released.get()) { "The DRM-X player has been released." }
        requestedPlayback = playWhenReady
        // Only VOD content saves and restores positions; live content passes null.
        beginProgress(contentId.takeIf { contentType == "vod" })
        // Captured before the request, so the callbacks and ad listeners can detect that a later
        // prepare, stop or close has taken over.
        val generation = requestGeneration.incrementAndGet()
        requestedQualityHeight = null
        requestedQualityCeiling = playbackDefaults.qualityHeight
        listener?.onAuthorizing(contentId)
        // The player is stopped and cleared before the session is released, so no media keeps
        // using the old license.
        media3Player.stop()
        media3Player.clearMediaItems()
        releaseAds()
        releaseCurrentSession()
        reportPlatform = capabilities.clientPlatform
        beginExperience(contentId, contentType == "live", false)
        WidevineCapabilities.unavailableError()?.let { error ->
            listener?.onError(error)
            return
        }
        // A watermark version is requested only when a watermark view exists, because a
        // watermarked session without a view is rejected below.
        val effectiveCapabilities = WidevineCapabilities.constrain(capabilities).copy(
            watermarkVersion = if (watermarkView != null) 1 else null
        )
        sessionClient.createStreamingSession(
            endpoint,
            contentId,
            effectiveCapabilities,
            contentType,
            customerAuthenticationHeaders,
            object : PlaybackSessionCallback {
                // Runs when the session request finishes. A result for a released player or an
                // older generation is returned to the client instead of being used.
                override fun complete(result: Result<PlaybackSession>) {
                    result.onSuccess { session ->
                        if (released.get() || requestGeneration.get() != generation) {
                            sessionClient.release(session)
                            return@onSuccess
                        }
                        currentSession = session
                        try {
                            // The experience must name the same clientPlatform that was requested.
                            // A mismatch (IllegalArgumentException from require), a missing key
                            // (JSONException) or a throwing onPlayerExperience all end the session
                            // as invalid configuration.
                            session.playerExperience?.let { experience ->
                                require(
                                    experience.getString("clientPlatform") ==
                                        effectiveCapabilities.clientPlatform
                                )
                                onPlayerExperience?.invoke(experience)
                            }
                        } catch (_: Exception) {
                            stop()
                            listener?.onError(
                                PlaybackSessionException(
                                    "player_configuration_invalid",
                                    "Player configuration is invalid."
                                )
                            )
                            return@onSuccess
                        }
                        requestedQualityCeiling = playbackDefaults.qualityHeight
                        if (session.watermark != null && watermarkView == null) {
                            listener?.onError(
                                PlaybackSessionException(
                                    "watermark_view_required",
                                    "Watermarked playback requires a bound DRM-X player view."
                                )
                            )
                            stop()
                            return@onSuccess
                        }
                        watermarkView?.configuration = session.watermark
                        // The height cap is the lower of the policy and device limits; for
                        // example, a policy of 1080 and a device limit of 720 give 720.
                        currentInfo = DrmXPlaybackInfo(
                            sessionId = session.sessionId,
                            contentId = session.contentId,
                            drmSystem = session.drmSystem,
                            maximumHeight = minOf(
                                session.policy.maximumHeight,
                                effectiveCapabilities.maximumHeight
                            ),
                            allowedTrackTypes = session.policy.allowedTrackTypes,
                            widevineSecurityLevel = capabilities.widevineSecurityLevel,
                            presentation = session.presentation
                        )
                        // The authorization header value is built as "scheme value". Forcing the
                        // default license URI makes the session's license URL win over any URL in
                        // the manifest, and multi-session allows more than one DRM session for the
                        // item.
                        val drmConfigurationBuilder = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                            .setLicenseUri(session.drm.licenseServerUrl)
                            .setLicenseRequestHeaders(
                                mapOf(
                                    "X-DRMX-Device-SDK" to "1",
                                    session.drm.authorization.headerName to
                                        "${session.drm.authorization.scheme} ${session.drm.authorization.value}"
                                )
                            )
                            .setForceDefaultLicenseUri(true)
                            .setMultiSession(true)
                        val mediaItemBuilder = MediaItem.Builder()
                            .setMediaId(session.contentId).setUri(session.manifestUrl)
                            .setDrmConfiguration(drmConfigurationBuilder.build())
                        // The session's ad tag takes precedence over the caller's, which takes
                        // precedence over the configured default. Ads are mandatory when the
                        // session supplies them or when continueOnError is off.
                        val adConfiguration = session.advertising ?: advertising
                            ?: adsConfiguration.defaultTag
                        val adsRequired = session.advertising != null ||
                            !adsConfiguration.continueOnError
                        // Live content with session-mandated ads is refused. Live content with
                        // other ad tags just plays without ads.
                        if (contentType == "live" && session.advertising != null) {
                            failAdvertising(); return@onSuccess
                        }
                        if (contentType != "live" && adConfiguration != null &&
                            adOpening.accept(adConfiguration)
                        ) {
                            val view = adView
                            // Local ad insertion needs a view and a DefaultMediaSourceFactory.
                            // With a custom factory or no view, an "aderror" is reported, and
                            // playback fails only if ads are required.
                            val factory = sourceFactory as? DefaultMediaSourceFactory
                            if (view == null || factory == null) {
                                emitReport("aderror", "ad", "ad_view_unavailable")
                                if (adsRequired) {
                                    failAdvertising(); return@onSuccess
                                }
                            } else {
                                adRequestPending = true
                                emitReport("adrequest", "ad")
                                // Each listener rechecks the generation, so events from a loader
                                // that belongs to an earlier request are ignored.
                                adsLoader = ImaAdsLoader.Builder(appContext)
                                    .setVastLoadTimeoutMs(adsConfiguration.vastLoadTimeoutMs)
                                    .setMediaLoadTimeoutMs(adsConfiguration.mediaLoadTimeoutMs)
                                    .setAdPreloadTimeoutMs(adsConfiguration.preloadTimeoutMs.toLong())
                                    .setFocusSkipButtonWhenAvailable(true)
                                    .setAdEventListener { event ->
                                        if (requestGeneration.get() == generation &&
                                            !released.get()
                                        ) handleAdEvent(event)
                                    }
                                    .setAdErrorListener { _ ->
                                        if (requestGeneration.get() == generation && !released.get()) {
                                            // When ads are required, the failure is posted to the
                                            // progress handler, and the generation is checked
                                            // again when it runs, because a stop or a new prepare
                                            // may happen first.
                                            adRequestPending = false
                                            emitReport("aderror", "ad", "ad_load_failed")
                                            if (adsRequired) {
                                                progressHandler.post {
                                                    if (requestGeneration.get() == generation &&
                                                        !released.get()
                                                    ) failAdvertising()
                                                }
                                            }
                                        }
                                    }
                                    .build().also { it.setPlayer(media3Player) }
                                // The supplier reads the adsLoader field when it is called, so it
                                // returns the loader current at that moment.
                                factory.setLocalAdInsertionComponents({ adsLoader }, view)
                                mediaItemBuilder.setAdsConfiguration(
                                    MediaItem.AdsConfiguration.Builder(Uri.parse(adConfiguration.tagUrl))
                                        .setAdsId(reportPlaybackId).build()
                                )
                            }
                        }
                        val mediaItem = mediaItemBuilder.build()
                        // Caps video height at the lower of the playback limit and the default
                        // quality height, which falls back to 4320 when unset. For example, a 1080
                        // limit with no default gives 1080.
                        media3Player.trackSelectionParameters =
                            media3Player.trackSelectionParameters.buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                .setMaxVideoSize(
                                    Int.MAX_VALUE,
                                    minOf(requireNotNull(currentInfo).maximumHeight, playbackDefaults.qualityHeight ?: 4_320)
                                )
                                .build()
                        // Live uses its own factory explicitly; other content goes through the
                        // player's configured sourceFactory.
                        if (contentType == "live") {
                            media3Player.setMediaSource(liveSourceFactory.createMediaSource(mediaItem))
                        } else media3Player.setMediaItem(mediaItem)
                        // Uses the intent recorded during the asynchronous wait, and stays paused
                        // while the host is stopped.
                        media3Player.playWhenReady = requestedPlayback && !hostStopped
                        media3Player.prepare()
                    }.onFailure { throwable ->
                        if (!released.get() && requestGeneration.get() == generation) {
                            val playbackError = throwable as? PlaybackSessionException
                            emitEvent("error", playbackError?.code ?: "playback_session_failed")
                            listener?.onError(
                                playbackError ?: PlaybackSessionException(
                                    "playback_session_failed",
                                    throwable.message ?: "Could not create the playback session.",
                                    cause = throwable
                                )
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Plays a stored Widevine license without contacting the session service. The item must carry
     * a non-empty keySetId, which makes the DRM provider choose offline sessions. Incrementing the
     * generation drops any streaming request still in flight.
     */
    @JvmOverloads
    public fun prepareOffline(
        playback: DrmXOfflinePlayback,
        widevineSecurityLevel: String? = WidevineCapabilities.inspect().securityLevel,
        playWhenReady: Boolean = true
    ) {
        check(!released.get()) { "The DRM-X player has been released." }
        requestedPlayback = playWhenReady
        val offlineDrm = requireNotNull(playback.mediaItem.localConfiguration?.drmConfiguration) {
            "Offline playback requires a stored Widevine license."
        }
        require(
            offlineDrm.scheme == C.WIDEVINE_UUID &&
                offlineDrm.keySetId?.isNotEmpty() == true
        ) { "Offline playback requires a stored Widevine license." }
        beginProgress(playback.license.contentId)
        releaseAds()
        requestGeneration.incrementAndGet()
        requestedQualityHeight = playback.selectedHeight
        requestedQualityCeiling = playback.selectedHeight
        media3Player.stop()
        media3Player.clearMediaItems()
        releaseCurrentSession()
        beginExperience(playback.license.contentId, false, true)
        WidevineCapabilities.unavailableError()?.let { error ->
            listener?.onError(error)
            return
        }
        offlineBranding = playback.license.playerBranding
        currentInfo = DrmXPlaybackInfo(
            sessionId = playback.license.offlineLicenseId,
            contentId = playback.license.contentId,
            drmSystem = "widevine",
            maximumHeight = WidevineCapabilities.maximumPlaybackHeight(
                widevineSecurityLevel,
                playback.license.maximumHeight
            ),
            allowedTrackTypes = playback.license.allowedTrackTypes,
            widevineSecurityLevel = widevineSecurityLevel,
            playbackMode = "offline"
        )
        media3Player.trackSelectionParameters =
            media3Player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setMaxVideoSize(Int.MAX_VALUE, requireNotNull(currentInfo).maximumHeight)
                .build()
        // Without a dedicated offline factory, the item goes through sourceFactory, whose provider
        // still routes keySetId items to offline sessions.
        localSourceFactory?.let {
            media3Player.setMediaSource(it.createMediaSource(playback.mediaItem))
        } ?: media3Player.setMediaItem(playback.mediaItem)
        media3Player.playWhenReady = playWhenReady
        media3Player.prepare()
    }

    /**
     * The intent is recorded before the released check, so the check throws after close while the
     * flag is already set. pause, by contrast, is silently ignored after release.
     */
    public fun play() {
        requestedPlayback = true
        check(!released.get()) { "The DRM-X player has been released." }
        media3Player.play()
    }
    public fun pause() {
        requestedPlayback = false
        if (!released.get()) media3Player.pause()
    }
    public fun resume() = play()
    /**
     * Converts seconds to milliseconds and clamps to the duration when it is known; for example,
     * 90.5 becomes 90500 ms. Very large values saturate at Long.MAX_VALUE before clamping. Calls
     * are ignored during ads or for unseekable items.
     */
    public fun seekTo(seconds: Double) {
        require(seconds.isFinite() && seconds >= 0.0) { "Invalid seek position" }
        if (released.get() || isAdvertising || !media3Player.isCurrentMediaItemSeekable) return
        val duration = media3Player.duration
        val target = (seconds * 1_000.0).coerceAtMost(Long.MAX_VALUE.toDouble())
            .toLong().let { if (duration > 0L) it.coerceAtMost(duration) else it }
        media3Player.seekTo(target)
    }
    public fun seekBy(seconds: Double) {
        require(seconds.isFinite()) { "Invalid seek offset" }
        // A negative offset past the start clamps to 0 instead of failing validation in seekTo.
        seekTo((media3Player.currentPosition / 1_000.0 + seconds).coerceAtLeast(0.0))
    }

    /**
     * Suspends quality accounting and tells adOpening whether the app went to the background
     * within 5 s of an ad click.
     */
    public fun onHostStopped() {
        if (released.get()) return
        quality?.advance(SystemClock.elapsedRealtime()); quality?.suspended = true; hostStopped = true
        val returnedFromImmediateClick = adClickAt?.let {
            (SystemClock.elapsedRealtime() - it) in 0L..5_000L
        } == true
        adClickAt = null
        adOpening.background(returnedFromImmediateClick)
        pause()
    }

    /**
     * Returns true when adOpening reports that playback should not continue after returning; in
     * that case the player is stopped.
     */
    public fun onHostStarted(): Boolean {
        if (released.get()) return false
        quality?.advance(SystemClock.elapsedRealtime()); quality?.suspended = false; hostStopped = false
        if (!adOpening.foreground()) return false
        stop(); return true
    }
    /**
     * "stop" is emitted before preparedContentId is cleared so the event still goes out. The
     * generation bump then invalidates pending session and ad callbacks.
     */
    public fun stop() {
        if (released.get()) return
        requestedPlayback = false; saveProgress(); releaseAds(); emitEvent("stop"); preparedContentId = null; progressContentId = null
        pendingResume = null
        requestGeneration.incrementAndGet(); media3Player.stop(); media3Player.clearMediaItems()
        releaseCurrentSession(); listener?.onStopped()
    }
    /**
     * Media3 delivers the message on the playback thread after the stop commands queued before it,
     * so onReleased runs only once the stop has been processed. The callback is skipped if another
     * prepare, stop or close happens first.
     */
    public fun stopForOfflineLicenseOperation(onReleased: () -> Unit) {
        check(!released.get()) { "The DRM-X player has been released." }
        stop()
        val generation = requestGeneration.get()
        val callbackHandler = Handler(media3Player.applicationLooper)
        media3Player.createMessage { _, _ ->
            callbackHandler.post {
                if (!released.get() && requestGeneration.get() == generation) onReleased()
            }
        }.send()
    }
    override fun close() {
        // Progress and ads are settled while the player is still live. compareAndSet then makes
        // only the first close do the teardown.
        if (!released.get()) saveProgress(); if (!released.get()) releaseAds(); if (!released.compareAndSet(false, true)) return
        emitEvent("stop"); preparedContentId = null
        progressHandler.removeCallbacks(progressTick); requestGeneration.incrementAndGet()
        media3Player.stop(); media3Player.clearMediaItems(); releaseCurrentSession()
        media3Player.release(); bindAdView(null); sessionClient.close()
    }

    /**
     * Saves the previous content's position before switching to the new id, and loads the new
     * content's saved position when resume is enabled.
     */
    private fun beginProgress(contentId: String?) {
        saveProgress(); progressContentId = contentId
        pendingResume = contentId?.takeIf { preferences.resumePosition }?.let(history::position)
        completed = false
    }

    /**
     * Saves only steady content playback: READY, not an ad, not live, not completed, and no resume
     * still pending. A position within 5 s of the end is stored as 0; for example, 596000 of
     * 600000 ms saves 0.
     */
    private fun saveProgress() {
        val contentId = progressContentId ?: return
        if (isAdvertising || media3Player.isPlayingAd || completed ||
            pendingResume != null || media3Player.playbackState != Player.STATE_READY ||
            media3Player.isCurrentMediaItemLive
        ) return
        val duration = media3Player.duration
        val position = media3Player.currentPosition
        history.save(
            contentId,
            if (duration > 0L && position >= duration - 5_000L) 0L else position
        )
    }

    /**
     * Clears the session and info before asking the client to release the session, so callbacks
     * fired meanwhile see no active playback.
     */
    private fun releaseCurrentSession() {
        watermarkView?.configuration = null; offlineBranding = DrmXPlayerBranding()
        val session = currentSession
        currentSession = null; currentInfo = null
        session?.let(sessionClient::release)
    }

    /**
     * Resets all per-playback report state and applies languages. Stored languages take precedence
     * over defaults when rememberTracks is set. A subtitle value of "off" or null disables text
     * entirely, and live playback is forced to speed 1. The "authorizing" event at the end creates
     * the quality accumulator.
     */
    private fun beginExperience(contentId: String, live: Boolean, offline: Boolean) {
        quality = null; qualitySeekPending = false; reportPlaybackId = UUID.randomUUID().toString()
        reportSequenceNumber = 0L; contentClock = DrmXWatchClock(); adClock = DrmXWatchClock(); adLedger.reset()
        adBreakSequence = 0; adId = null; adBreakId = null; adPosition = null; adCount = null
        lastAdPosition = 0L; lastAdDuration = 0L; preparedContentId = contentId
        preparedIsLive = live; preparedIsOffline = offline; lastProgressEventAt = SystemClock.elapsedRealtime()
        readyEmitted = false; buffering = false
        val audio = (if (preferences.rememberTracks) history.audioLanguage else null)
            ?: playbackDefaults.audioLanguage
        val subtitles = (if (preferences.rememberTracks) history.subtitleLanguage else null)
            ?: playbackDefaults.subtitleLanguage
        if (hasConfiguredPlaybackDefaults) {
            media3Player.setPlaybackSpeed(if (live) 1f else playbackDefaults.rate)
            media3Player.volume = if (playbackDefaults.muted) 0f else 1f
        }
        media3Player.trackSelectionParameters =
            media3Player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setPreferredAudioLanguage(audio)
                .setPreferredTextLanguage(
                    subtitles.takeIf {
                        it != "off"
                    }
                )
                .setSelectTextByDefault(
                    subtitles != null && subtitles != "off"
                )
                .setTrackTypeDisabled(
                    C.TRACK_TYPE_TEXT,
                    subtitles == null || subtitles == "off"
                )
                .build()
        emitEvent("authorizing")
    }

    /**
     * Called after ad breaks, when the player may already be READY with no state change left to
     * trigger "ready". It applies the same resume window as onPlaybackStateChanged.
     */
    private fun readyAfterAd() {
        val info = currentInfo ?: return
        if (isAdvertising || media3Player.isPlayingAd) return
        if (media3Player.playbackState == Player.STATE_READY && !readyEmitted) {
            pendingResume?.let { position ->
                pendingResume = null
                if (position >= 3_000L && media3Player.duration > position + 5_000L &&
                    media3Player.isCurrentMediaItemSeekable
                ) media3Player.seekTo(position)
            }
            readyEmitted = true
            listener?.onReady(info)
            emitEvent("ready")
        }
    }

    /**
     * Marks the ad opening as failed, then stops playback and reports the failure both as an event
     * and to the listener.
     */
    private fun failAdvertising() {
        adOpening.failed()
        media3Player.pause(); emitEvent("error", "advertising_failed"); stop()
        listener?.onError(
            PlaybackSessionException(
                "advertising_failed",
                "Advertising could not load. Check your connection and try again."
            )
        )
    }

    /**
     * Each content event is mirrored as a report with category "content".
     */
    private fun emitEvent(name: String, errorCode: String? = null) {
        val contentId = preparedContentId ?: return
        val event = DrmXPlaybackEvent(
            name = name,
            contentId = contentId,
            positionSeconds = media3Player.currentPosition.coerceAtLeast(0L) / 1_000.0,
            durationSeconds = media3Player.duration.coerceAtLeast(0L) / 1_000.0,
            isLive = preparedIsLive,
            isOffline = preparedIsOffline,
            errorCode = errorCode
        )
        runCatching { onEvent?.invoke(event) }
        emitReport(name, "content", errorCode)
    }

    /**
     * Moves the watermark overlay to the new view, carrying over any active watermark
     * configuration. Unbinding the view while a watermark is active pauses playback.
     */
    public fun bindAdView(view: PlayerView?) {
        (watermarkView?.parent as? ViewGroup)?.removeView(watermarkView)
        watermarkView?.configuration = null
        watermarkView = null
        adView = view
        view?.overlayFrameLayout?.let { overlay ->
            watermarkView = DrmXWatermarkView(view.context, media3Player).also {
                it.configuration = currentSession?.watermark
                overlay.addView(it, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
            }
        }
        if (view == null && hasWatermark) media3Player.pause()
    }

    /**
     * Each clock accumulates time only while the player is playing in its own mode.
     */
    private fun sampleWatchTime() {
        val now = SystemClock.elapsedRealtime()
        val advertising = isAdvertising || media3Player.isPlayingAd
        contentClock.sample(now, media3Player.isPlaying && !advertising)
        adClock.sample(now, media3Player.isPlaying && advertising)
    }

    /**
     * Ad reports use the cached ad position and duration; content reports use the content
     * position, so ad time never leaks into content positions. The "authorizing" report creates a
     * new quality accumulator that inherits the host's stopped state. Key events trigger an
     * immediate quality sample when the accumulator accepts them.
     */
    private fun emitReport(name: String, category: String, errorCode: String? = null) {
        val contentId = preparedContentId ?: return
        sampleWatchTime()
        val advertisement = category == "ad"
        if (media3Player.isPlayingAd) {
            lastAdPosition = media3Player.currentPosition.coerceAtLeast(0L)
            lastAdDuration = media3Player.duration.coerceAtLeast(0L)
        }
        val playheadMillis = when {
            advertisement && name == "adcomplete" -> lastAdDuration
            advertisement -> lastAdPosition
            else -> media3Player.contentPosition
        }
        val durationMillis = if (advertisement) lastAdDuration else media3Player.contentDuration
        val event = DrmXReportEvent(
            playbackId = reportPlaybackId, sequence = ++reportSequenceNumber,
            platform = reportPlatform, category = category, name = name,
            contentId = contentId, positionSeconds = playheadMillis.coerceAtLeast(0L) / 1_000.0,
            durationSeconds = durationMillis.coerceAtLeast(0L) / 1_000.0,
            watchedSeconds = (if (advertisement) adClock else contentClock).seconds,
            adId = adId.takeIf { advertisement },
            adBreakId = adBreakId.takeIf { advertisement },
            adPosition = adPosition.takeIf { advertisement },
            adCount = adCount.takeIf { advertisement },
            errorCode = errorCode
        )
        val now = SystemClock.elapsedRealtime()
        if (name == "authorizing") DrmXQualityAccumulator(event, now).also {
            it.suspended = hostStopped
            quality = it
        }
        if (quality?.accept(event, now) == true &&
            name in setOf("authorizing", "play", "error", "stop", "complete", "aderror")
        ) emitQuality(now)
        runCatching { onReport?.invoke(event) }
    }

    /**
     * Resets the 15-second cadence. An ended snapshot drops the accumulator until the next
     * "authorizing".
     */
    private fun emitQuality(now: Long) {
        qualityAt = now
        quality?.snapshot(now)?.let {
            runCatching { onQuality?.invoke(it) }
            if (it.ended) quality = null
        }
    }

    /**
     * Also clears the pending ad request. Repeated calls within a break are ignored.
     */
    private fun beginAdBreak() {
        adRequestPending = false
        if (isAdvertising) return
        sampleWatchTime(); isAdvertising = true; adBreakSequence++
        adBreakId = "break-$adBreakSequence"; adId = null; adPosition = null; adCount = null
        lastAdPosition = 0L; lastAdDuration = 0L
        emitReport("adbreakstart", "ad")
    }

    /**
     * Translates IMA events into ad reports, ignoring events once the player is released or has no
     * session.
     */
    private fun handleAdEvent(event: AdEvent) {
        if (released.get() || currentSession == null) return
        val type = event.type.name
        if (type == "LOADED") emitReport("adloaded", "ad")
        if (type == "CONTENT_RESUME_REQUESTED") adRequestPending = false
        if (type == "CLICKED") adClickAt = SystemClock.elapsedRealtime()
        // Both CONTENT_PAUSE_REQUESTED and STARTED open the ad break; beginAdBreak ignores repeats.
        if (type == "CONTENT_PAUSE_REQUESTED") beginAdBreak()
        if (type == "STARTED") {
            beginAdBreak()
            val ad = event.ad
            // An ad id that does not match the pattern is reported as "ad". The position is at
            // least 1, and the count is at least the position; for example, a missing totalAds at
            // position 2 gives a count of 2.
            val id = ad?.adId?.takeIf { it.matches(Regex("[A-Za-z0-9_.:-]{1,128}")) } ?: "ad"
            val position = (ad?.adPodInfo?.adPosition ?: 1).coerceAtLeast(1)
            // The ledger key joins break, position and ad id, so a repeated STARTED for the same
            // ad is dropped.
            if (!adLedger.start("$adBreakId:$position:$id")) return
            sampleWatchTime()
            adId = id
            adPosition = position; adCount = (ad?.adPodInfo?.totalAds ?: 1).coerceAtLeast(position)
            // The duration comes from IMA in seconds and is converted to milliseconds, never below
            // 0.
            lastAdPosition = 0L; lastAdDuration = ((ad?.duration ?: 0.0) * 1_000.0).toLong().coerceAtLeast(0L)
            emitReport("adstart", "ad")
            if (adLedger.accept("adimpression")) emitReport("adimpression", "ad")
        }
        // Maps the remaining IMA event names to report names. The ledger decides whether a
        // repeated milestone such as an impression is reported again.
        mapOf(
            "IMPRESSION" to "adimpression", "FIRST_QUARTILE" to "adfirstquartile",
            "MIDPOINT" to "admidpoint", "THIRD_QUARTILE" to "adthirdquartile",
            "COMPLETED" to "adcomplete", "SKIPPED" to "adskip", "PAUSED" to "adpause",
            "RESUMED" to "adresume", "CLICKED" to "adclick"
        )[type]?.let { name ->
            if (adLedger.accept(name)) emitReport(name, "ad")
        }
        // Ends the break and posts readyAfterAd, so a deferred "ready" and the resume seek happen
        // once content continues.
        if (type == "CONTENT_RESUME_REQUESTED" && isAdvertising) {
            emitReport("adbreakend", "ad")
            isAdvertising = false; sampleWatchTime(); progressHandler.post { readyAfterAd() }
        }
    }

    /**
     * If the session required ads and a request or break is still active, the ad opening is marked
     * failed. An open break is reported as ending with playback_stopped.
     */
    private fun releaseAds() {
        if (currentSession?.advertising != null && blocksPlaylistSelection) adOpening.failed()
        adRequestPending = false
        adClickAt = null
        if (isAdvertising) emitReport("adbreakend", "ad", "playback_stopped")
        isAdvertising = false
        adsLoader?.setPlayer(null); adsLoader?.release(); adsLoader = null
    }

    public companion object {
        /**
         * FLAG_SECURE keeps the window's content out of screenshots and off displays that are not
         * secure.
         */
        @JvmStatic
        public fun protectWindow(window: Window) = window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
