/*
 * Wraps a DrmXPlayer core and its view into one main-thread facade for online and downloaded
 * playback. It keeps the full catalog, and the view shows either that catalog or, in offline mode,
 * only the downloaded items. Async work (authorization, offline open, license renewal, remote
 * fetches) is tied to a generation token. cancelPending bumps the token, so late callbacks see a
 * stale value and are dropped. A self-rescheduling maintenance runnable renews due downloads while
 * the host is started. Every public method except move must run on the main looper before close,
 * and onStart/onStop should follow the host lifecycle.
 */
package com.bradavio.drmx.player

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

class DrmXUniversalPlayer(
    val view: DrmXUniversalPlayerView,
    private val endpoint: String,
    val storageNamespace: String,
    val configuration: DrmXPlayerConfiguration = DrmXPlayerConfiguration(),
    private val authenticate: DrmXAuthenticationProvider,
    val core: DrmXPlayer = DrmXPlayer(view.context, storageNamespace = storageNamespace),
    val offline: DrmXOfflineDelegate? = null,
) : AutoCloseable {

    /**
     * All async results are re-posted here so that state changes happen on the main thread, which
     * checkOpen requires.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The cancellable handle for the single in-flight authorize, open or renew request. It is
     * closed and cleared by cancelPending.
     */
    private var pending: AutoCloseable? = null
    /**
     * Bumped by every cancelPending. A callback compares its captured copy with this value, so any
     * cancel, stop, pause or new play makes earlier callbacks no-ops.
     */
    private var generation = 0L
    /**
     * A separate token for the prepareForOffline chain, because each step's renewDownload cancels
     * with cancelBulk = false and must not end its own chain.
     */
    private var bulkGeneration = 0L
    /**
     * Maps content id to the elapsedRealtime of the last renewal attempt. That clock is monotonic,
     * so wall-clock changes do not make an item due early or late.
     */
    private val renewalAttempts = LinkedHashMap<String, Long>()
    private val backend = PlaybackSessionClient()
    /**
     * The complete catalog. In offline mode the view holds only its downloaded subset, so this
     * list is the source for re-filtering.
     */
    private var catalog = emptyList<DrmXPlaylistItem>()
    private var started = false
    private var message = "Ready"
    /**
     * The last applied remote experience revision, used to skip re-applying an identical payload.
     */
    private var remoteRevision: String? = null
    private var closed = false

    val playlist: DrmXPlaylist get() = view.playerView.playlist
    val selectedItem: DrmXPlaylistItem? get() = playlist.selectedItem

    /** Offline mode restricts the active playlist to downloaded media. */
    var offlineMode = false
        private set
    var renewing = false
        private set
    private var preparingOffline = false
    val offlineOperation: Boolean get() = renewing || preparingOffline

    var appUiOverrides: JSONObject = JSONObject()

    val items: List<DrmXPlaylistItem> get() = catalog.toList()

    var onPlaylistChanged: ((List<DrmXPlaylistItem>) -> Unit)? = null

    var onError: ((String, String) -> Unit)? = null

    /**
     * An id with no recorded attempt gives null, and null != false is true, so it is due. With
     * retryIntervalSeconds = 300, an attempt made 200000 ms ago is not due; one made 300000 ms ago
     * is.
     */
    private fun renewalDue(id: String): Boolean =
        renewalAttempts[id]?.let { SystemClock.elapsedRealtime() - it >= configuration.offline.retryIntervalSeconds * 1_000L } != false

    /** While idle, renews the first downloaded item that is due, then reschedules itself. */
    private val maintenance = object : Runnable {
        override fun run() {
            // Stopping the loop here when not started also keeps it from rescheduling. onStart
            // posts it again.
            if (closed || !started) return
            val renewalDelegate = offline as? DrmXOfflineRenewalDelegate
            // Runs only while nothing is loaded in Media3 and no request or offline operation is
            // in flight, so background renewal never interrupts playback or an open.
            if (
                configuration.offline.autoRenewWhenOnline &&
                renewalDelegate?.canRenew == true &&
                !offlineOperation &&
                pending == null &&
                core.media3Player.mediaItemCount == 0
            ) {
                catalog
                    .firstOrNull { renewalDelegate.isDownloaded(it.contentId) && renewalDue(it.contentId) }
                    ?.let { renewDownload(it.contentId, force = false) }
            }
            // Reschedules in every case that passes the first check, so checks keep running every
            // 15 seconds until onStop or close removes the callback.
            handler.postDelayed(this, 15_000L)
        }
    }

    init {
        DrmXStorageScope.create(endpoint, "validation", "validation")
        // A view can belong to only one player at a time. close clears owner so the view can be
        // reused.
        require(storageNamespace.isNotBlank() && view.owner == null)
        view.owner = this
        core.onPlayerExperience = ::applyExperience
        core.preferences = configuration.preferences
        core.playbackDefaults = configuration.playback
        core.adsConfiguration = configuration.ads
        view.playerView.apply {
            this.storageNamespace = this@DrmXUniversalPlayer.storageNamespace
            uiConfiguration = configuration.ui
            autoPlayNext = configuration.playback.autoNext
            bind(core)
            onPlayRequested = { play() }
            onPlaylistItemRequested = { play() }
            onPlaylistChanged = { refresh() }
            // ids is the new order of the visible items only. Catalog slots holding visible items
            // are refilled in that order, and hidden items keep their positions. For example,
            // catalog [A,B,C], visible [A,C], ids [C,A] gives [C,B,A].
            onPlaylistOrderChanged = { ids ->
                val orderedIds = ids.iterator()
                val byId = playlist.items.associateBy { it.contentId }
                val visible = ids.toSet()
                catalog = catalog.map { item -> if (item.contentId in visible) byId.getValue(orderedIds.next()) else item }
                this@DrmXUniversalPlayer.onPlaylistChanged?.invoke(this@DrmXUniversalPlayer.items)
            }
            onUiConfigurationChanged = { refresh() }
        }
        core.listener = object : DrmXPlayerListener {
            override fun onAuthorizing(contentId: String) {
                view.playerView.preparing = true
            }
            override fun onReady(info: DrmXPlaybackInfo) {
                view.playerView.preparing = false
                message = "Ready"
                refresh()
            }
            override fun onStopped() {
                view.playerView.preparing = false
                refresh()
            }
            // The user-facing text depends on the mode at failure time, while the code comes from
            // the core error.
            override fun onError(error: PlaybackSessionException) {
                fail(
                    error.code,
                    if (offlineMode) "Downloaded playback failed. Stay offline or switch to authorized online playback."
                    else "Playback could not start. Check your connection and try again."
                )
            }
        }
        refresh()
    }

    /**
     * Fetches the remote catalog and replaces the playlist with it. Results that
     * arrive after the player was closed or its pending work was cancelled are dropped.
     */
    fun refreshRemotePlaylist(
        playlistEndpoint: String,
        platform: String,
        viewerHeaders: Map<String, String>,
        completion: (Result<Unit>) -> Unit = {},
    ) {
        checkOpen()
        val token = generation
        // The token is captured before the request. Any cancelPending while the fetch is
        // outstanding drops the result, and the completion is then never called.
        backend.playlist(playlistEndpoint, platform, viewerHeaders) { result ->
            if (!closed && generation == token) completion(result.map { replacePlaylist(it) })
        }
    }

    /**
     * Fetches the server-owned player experience for the selected content and
     * immediately applies it through the existing core/view configuration
     * boundaries. Call after a remote playlist owns the current selection.
     */
    fun refreshRemoteConfiguration(
        configurationEndpoint: String,
        capabilities: PlaybackPlatformCapabilities,
        viewerHeaders: Map<String, String>,
        completion: (Result<Unit>) -> Unit = {},
    ) {
        checkOpen()
        val token = generation
        // Returns without calling completion when nothing is selected.
        val item = selectedItem ?: return
        backend.playerConfiguration(configurationEndpoint, item.contentId, capabilities, viewerHeaders) { result ->
            if (!closed && generation == token) completion(result.mapCatching {
                // A missing playerExperience key throws inside mapCatching and reaches completion
                // as a failure.
                applyExperience(it.getJSONObject("playerExperience"))
            })
        }
    }

    fun applyExperience(value: JSONObject) {
        // Resolved before the revision check, with appUiOverrides layered on the remote value.
        val resolved = DrmXRemoteExperience.resolve(value, appUiOverrides)
        // An absent or empty revision becomes null, so such payloads are always applied and never
        // deduplicated.
        val revision = value.optString("revision").takeIf(String::isNotEmpty)
        if (revision != null && revision == remoteRevision) return
        remoteRevision = revision
        updateUi(resolved.ui)
        core.playbackDefaults = resolved.playback
        view.playerView.autoPlayNext = resolved.playback.autoNext
        // Both setters call checkOpen, so applyExperience is also restricted to the main thread
        // and an open player.
        setShuffle(resolved.playback.shuffle)
        setRepeat(resolved.playback.repeat)
    }

    fun loadPlaylist(items: List<DrmXPlaylistItem>, startIndex: Int = 0) {
        checkOpen()
        DrmXPlaylist(items, startIndex) // validates identity and startIndex
        // && binds tighter than ||, so an empty list is accepted only with startIndex 0, and
        // otherwise the index must be valid.
        require(items.isEmpty() && startIndex == 0 || startIndex in items.indices)
        // Any in-flight request for the previous list is abandoned before the catalog is replaced.
        cancelPending()
        catalog = items.toList()
        // Loading always leaves offline mode, and the view gets the full list.
        offlineMode = false
        view.playerView.setPlaylist(items, startIndex)
        playlist.reorder(items.map { it.contentId })
        if (items.isNotEmpty()) playlist.select(startIndex)
        view.playerView.apply {
            // Shuffle is enabled only when both the playback default and the UI permission allow
            // it.
            shuffle = configuration.playback.shuffle && configuration.ui.allowShuffle
            repeat = configuration.playback.repeat
        }
        message = "Ready"
        refresh()
        onPlaylistChanged?.invoke(this.items)
        // Autoplay starts the item chosen by startIndex.
        if (configuration.playback.autoplay && items.isNotEmpty()) play()
    }

    /**
     * Replaces the complete remote catalog while retaining the selected item when
     * it survives. In offline mode the supplied catalog is intersected with the
     * downloads so the user cannot select media that cannot be opened locally.
     */
    fun replacePlaylist(items: List<DrmXPlaylistItem>) {
        checkOpen()
        // Built only to validate the items, and the instance is discarded.
        DrmXPlaylist(items)
        val selected = selectedItem
        val visible = if (offlineMode) items.filter { offline?.isDownloaded(it.contentId) == true } else items
        // Keeps in-flight work only if the selected item, matched on both contentId and
        // contentType, is still visible. Otherwise, or with no selection, pending work is
        // cancelled.
        if (selected == null || visible.none {
                it.contentId == selected.contentId && it.contentType == selected.contentType
            }) cancelPending()
        // The catalog stores the full list even when the view receives the filtered one.
        catalog = items.toList()
        view.playerView.replacePlaylist(visible)
        refresh()
        onPlaylistChanged?.invoke(this.items)
    }

    fun add(item: DrmXPlaylistItem) = insert(catalog.size, item)

    fun insert(index: Int, item: DrmXPlaylistItem) {
        // index may equal catalog.size, which appends. add uses that.
        require(index in 0..catalog.size)
        replacePlaylist(catalog.toMutableList().apply { add(index, item) })
    }

    fun remove(contentId: String): Boolean {
        // Returns false without touching the playlist when the id is absent.
        if (catalog.none { it.contentId == contentId }) return false
        replacePlaylist(catalog.filterNot { it.contentId == contentId })
        return true
    }

    fun clear() = replacePlaylist(emptyList())

    /**
     * Lets the app navigate from its own custom transport controls. The view owns
     * the underlying queue, this thin facade only exposes the canonical commands.
     */
    fun next() { checkOpen(); view.playerView.next() }
    fun previous() { checkOpen(); view.playerView.previous() }
    fun select(index: Int) { checkOpen(); view.playerView.playPlaylistItem(index) }

    /** Moves by durable content identity. */
    fun move(contentId: String, to: Int): Boolean = view.playerView.movePlaylistItem(contentId, to)

    fun setShuffle(enabled: Boolean) { checkOpen(); view.playerView.shuffle = enabled }
    fun setRepeat(mode: String) { checkOpen(); view.playerView.repeat = mode }

    fun updateUi(configuration: DrmXPlayerUiConfiguration) {
        checkOpen()
        view.playerView.uiConfiguration = configuration
        refresh()
    }

    fun play() {
        checkOpen()
        val item = selectedItem ?: return
        // Ignored while the view disallows selection, such as during a download delete, or while a
        // renewal or bulk preparation is running.
        if (!view.playerView.playlistSelectionEnabled || offlineOperation) return
        // Media is already loaded, so this only resumes it without re-authorizing.
        if (core.media3Player.mediaItemCount > 0) {
            core.play()
            return
        }
        cancelPending()
        val token = generation
        message = if (offlineMode) "Opening downloaded video…" else "Authorizing…"
        view.playerView.preparing = true
        refresh()
        // Guards against a request reporting more than once, so that only the first result
        // prepares the core.
        var settled = false
        fun openPrepared(result: Result<Any>) {
            // Providers may call back on any thread. Posting moves the work to the main thread,
            // where the token check drops stale results.
            handler.post {
                if (closed || generation != token || settled) return@post
                settled = true
                pending = null
                result.onSuccess { value ->
                    try {
                        // The result type depends on the mode: a DrmXOfflinePlayback when offline,
                        // or the customer authentication headers when online.
                        if (offlineMode) {
                            core.prepareOffline(value as DrmXOfflinePlayback)
                        } else {
                            core.prepare(
                                endpoint = endpoint,
                                contentId = item.contentId,
                                capabilities = WidevineCapabilities.playbackCapabilities("android", view.resources.displayMetrics, null),
                                contentType = item.contentType,
                                customerAuthenticationHeaders = value as Map<String, String>,
                                advertising = item.advertising,
                            )
                        }
                    } catch (e: Exception) {
                        // Exceptions from prepare or from the casts are reported instead of
                        // reaching the handler.
                        fail("playback_prepare_failed", "Playback could not start. Try again.")
                    }
                }
                result.onFailure {
                    fail(
                        if (offlineMode) "offline_open_failed" else "authentication_failed",
                        if (offlineMode) "Downloaded playback failed. You can stay offline or try online playback."
                        else "Sign in and try again."
                    )
                }
            }
        }
        fun openLocal(source: DrmXOfflineDelegate?) {
            // With a null delegate pending becomes null, and the check below then reports that
            // offline playback is unavailable.
            pending = source?.open(item, ::openPrepared)
        }
        try {
            val renewalDelegate = offline as? DrmXOfflineRenewalDelegate
            // In offline mode a due download is renewed first. Opening then proceeds whatever the
            // renewal result, because existing media is kept.
            if (
                offlineMode &&
                configuration.offline.autoRenewWhenOnline &&
                renewalDelegate?.canRenew == true &&
                renewalDue(item.contentId)
            ) {
                // Recorded before the request so the maintenance loop and later plays wait a full
                // retry interval even if this attempt fails.
                renewalAttempts[item.contentId] = SystemClock.elapsedRealtime()
                pending = renewalDelegate.renew(item, configuration.offline, force = false) { _ ->
                    handler.post {
                        if (closed || generation != token) return@post
                        openLocal(offline)
                    }
                }
            } else {
                if (offlineMode) openLocal(offline) else authenticate.authorize(item, ::openPrepared).also { pending = it }
            }
            if (offlineMode && offline == null) {
                fail("offline_unavailable", "Offline playback is not configured.")
            }
        } catch (e: Exception) {
            // Also covers synchronous throws from authorize, open or renew.
            fail("authentication_failed", "Playback could not start. Try again.")
        }
    }

    fun pause() {
        checkOpen()
        // Pausing also abandons an authorization or open still in flight, so it cannot start
        // playback afterwards.
        cancelPending()
        core.pause()
        view.playerView.preparing = false
    }

    fun stop() {
        checkOpen()
        cancelPending()
        core.stop()
    }

    fun onStart() {
        checkOpen()
        core.onHostStarted()
        started = true
        // Removing first stops a repeated onStart from running two maintenance loops.
        handler.removeCallbacks(maintenance)
        handler.post(maintenance)
    }

    fun onStop() {
        // Safe to call after close. Unlike onStart, it does not throw.
        if (closed) return
        started = false
        handler.removeCallbacks(maintenance)
        pause()
        core.onHostStopped()
    }

    fun renewDownload(
        contentId: String? = selectedItem?.contentId,
        force: Boolean = true,
        completion: (Result<Unit>) -> Unit = {},
    ) {
        checkOpen()
        val renewalDelegate = offline as? DrmXOfflineRenewalDelegate
        val item = catalog.firstOrNull { it.contentId == contentId }
        // A guard failure reports through completion, so the prepareForOffline chain still
        // advances past this id.
        if (renewalDelegate?.canRenew != true || item == null || renewing) {
            message = "Connect and sign in to renew this download."
            refresh()
            completion(Result.failure(IllegalStateException(message)))
            return
        }
        // cancelBulk = false so that a renewal started by prepareForOffline leaves its own bulk
        // chain running.
        cancelPending(cancelBulk = false)
        val token = generation
        renewalAttempts[item.contentId] = SystemClock.elapsedRealtime()
        renewing = true
        message = "Checking downloaded license…"
        refresh()
        // The core stops first, then the renewal runs in its callback. A cancel during that wait
        // drops it through the token.
        core.stopForOfflineLicenseOperation {
            if (closed || generation != token) return@stopForOfflineLicenseOperation
            try {
                pending = renewalDelegate.renew(item, configuration.offline, force) { result ->
                handler.post {
                    if (closed || generation != token) return@post
                    // Clears renewing before completion, so the next bulk step can start its own
                    // renewal.
                    pending = null
                    renewing = false
                    message = result.fold(
                        { "Downloaded license ready." },
                        { "License renewal failed. Existing media is retained." }
                    )
                    refresh()
                    completion(result)
                }
                }
            } catch (error: Exception) {
                // Reached only for throws from the renew call itself. pending is left as it was.
                renewing = false
                message = "License renewal failed."
                refresh()
                completion(Result.failure(error))
            }
        }
    }

    /**
     * Forces a renewal attempt for every downloaded item, one after another.
     * Failures are reported per item and existing media is retained.
     */
    fun prepareForOffline(completion: (Map<String, Result<Unit>>) -> Unit = {}) {
        checkOpen()
        // Returns without calling completion while another offline operation runs.
        if (offlineOperation) return
        preparingOffline = true
        bulkGeneration += 1
        val token = bulkGeneration
        // The list of downloaded ids is taken once at the start, in catalog order. Downloads added
        // later are not included.
        val downloaded = catalog.map { it.contentId }.filter { offline?.isDownloaded(it) == true }
        val results = LinkedHashMap<String, Result<Unit>>()
        fun step(index: Int) {
            // A cancelPending with cancelBulk (play, pause, stop, loads, close) bumps
            // bulkGeneration and ends the chain without completion.
            if (closed || token != bulkGeneration) return
            if (index == downloaded.size) {
                preparingOffline = false
                refresh()
                completion(results.toMap())
            } else {
                renewDownload(downloaded[index]) { result ->
                    results[downloaded[index]] = result
                    // Posting runs the next step on a later main-loop turn, not nested inside the
                    // previous completion.
                    handler.post { step(index + 1) }
                }
            }
        }
        step(0)
    }

    fun setOfflineMode(enabled: Boolean) {
        checkOpen()
        // Refuses to switch during offline operations, while selection is disabled, or while the
        // core blocks playlist selection.
        if (offlineOperation || !view.playerView.playlistSelectionEnabled || core.blocksPlaylistSelection) return
        if (enabled && offline == null) return
        val offlineItems = if (enabled) catalog.filter { offline?.isDownloaded(it.contentId) == true } else catalog
        // With nothing downloaded the mode stays unchanged and only the message tells the user.
        if (enabled && offlineItems.isEmpty()) {
            message = "Download a video first."
            refresh()
            return
        }
        val selectedId = selectedItem?.contentId
        // Playback and pending work are stopped before the mode changes, because the loaded media
        // belongs to the other mode.
        stop()
        offlineMode = enabled
        view.playerView.replacePlaylist(offlineItems)
        // Reselects the previous item if it survives the filter. Otherwise the view's default
        // selection stands.
        offlineItems.indexOfFirst { it.contentId == selectedId }
            .takeIf { it >= 0 }
            ?.let { playlist.select(it) }
        message = "Ready"
        refresh()
    }

    /** Re-filters the active queue after downloads are added or deleted. */
    fun refreshDownloads() {
        checkOpen()
        if (offlineMode) {
            val offlineItems = catalog.filter { offline?.isDownloaded(it.contentId) == true }
            // When the last download disappears, the player tries to return to online mode.
            // setOfflineMode may refuse that under its own guards.
            if (offlineItems.isEmpty()) setOfflineMode(false)
            else view.playerView.replacePlaylist(offlineItems)
        }
        refresh()
    }

    internal fun downloadCurrent() {
        selectedItem?.let { offline?.download(it) }
        refresh()
    }

    internal fun removeDownload(item: DrmXPlaylistItem) {
        cancelPending()
        // Selection stays disabled until the delegate reports back, so play and mode switches are
        // ignored meanwhile.
        view.playerView.playlistSelectionEnabled = false
        core.stopForOfflineLicenseOperation {
            if (closed) return@stopForOfflineLicenseOperation
            offline?.remove(item) { result ->
                handler.post {
                    if (closed) return@post
                    view.playerView.playlistSelectionEnabled = true
                    result.onSuccess {
                        message = "Download deleted."
                        refreshDownloads()
                    }
                    result.onFailure {
                        fail("download_delete_failed", "The download could not be deleted. Try again.")
                    }
                }
            }
        }
    }

    private fun fail(code: String, text: String) {
        view.playerView.preparing = false
        message = text
        refresh()
        onError?.invoke(code, text)
        // The dialog is shown only for offline failures and only when the view can host it. Go
        // online switches to the full catalog and retries.
        if (offlineMode && view.isAttachedToWindow) {
            AlertDialog.Builder(view.context)
                .setTitle("Offline playback error")
                .setMessage(text)
                .setNegativeButton("Stay offline", null)
                .setPositiveButton("Go online") { _, _ ->
                    if (!closed) {
                        setOfflineMode(false)
                        play()
                    }
                }
                .show()
        }
    }

    private fun refresh() {
        // View rendering is skipped once closed, because callbacks posted before close can still
        // call refresh.
        if (!closed) view.render(configuration, message)
    }

    private fun cancelPending(cancelBulk: Boolean = true) {
        generation += 1
        // Clearing renewing here means a cancelled renewal no longer counts as an offline
        // operation.
        pending?.close()
        pending = null
        renewing = false
        if (cancelBulk) {
            preparingOffline = false
            bulkGeneration += 1
        }
    }

    private fun checkOpen() {
        // Throws IllegalStateException off the main thread or after close.
        check(Looper.myLooper() == Looper.getMainLooper())
        check(!closed)
    }

    override fun close() {
        if (closed) return
        // Runs before closed is set, so the main-thread check still applies while the earlier
        // return makes a second close a no-op.
        checkOpen()
        started = false
        handler.removeCallbacks(maintenance)
        // Bumps both tokens, so posted callbacks and the bulk chain become no-ops after close.
        cancelPending()
        view.playerView.unbind()
        core.close()
        backend.close()
        core.onPlayerExperience = null
        core.onEvent = null
        core.onReport = null
        core.onQuality = null
        // Callbacks are cleared after core.close() so that the player and view drop their
        // references back to this instance.
        core.listener = null
        view.playerView.onPlayRequested = null
        view.playerView.onPlaylistItemRequested = null
        view.playerView.onPlaylistChanged = null
        view.playerView.onPlaylistOrderChanged = null
        view.playerView.onUiConfigurationChanged = null
        view.owner = null
        onError = null
        onPlaylistChanged = null
        // Set last because the calls above go through checkOpen and would fail if it were already
        // true.
        closed = true
    }
}
