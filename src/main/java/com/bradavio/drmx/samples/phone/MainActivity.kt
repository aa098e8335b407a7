package com.bradavio.drmx.samples.phone

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.bradavio.drmx.player.DrmXAuthenticationProvider
import com.bradavio.drmx.player.DrmXDiagnosticLog
import com.bradavio.drmx.player.DrmXOfflineConfiguration
import com.bradavio.drmx.player.DrmXOfflineLicenseCallback
import com.bradavio.drmx.player.DrmXOfflineLicenseInfo
import com.bradavio.drmx.player.DrmXOfflineManager
import com.bradavio.drmx.player.DrmXOfflinePlayback
import com.bradavio.drmx.player.DrmXOfflineRenewalDelegate
import com.bradavio.drmx.player.DrmXPlayer
import com.bradavio.drmx.player.DrmXPlayerConfiguration
import com.bradavio.drmx.player.DrmXPlaylistItem
import com.bradavio.drmx.player.DrmXStorageScope
import com.bradavio.drmx.player.DrmXUniversalPlayer
import com.bradavio.drmx.player.DrmXUniversalPlayerView
import com.bradavio.drmx.player.PlaybackPlatformCapabilities
import com.bradavio.drmx.player.WidevineCapabilities
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The phone sample: the demo playlist in a DrmXUniversalPlayer, streamed with the demo login
 * cookie, and downloaded for offline playback through PlaylistDownloadService. The window is
 * protected (FLAG_SECURE). Failures are recorded in the diagnostic log, which Copy log exports.
 */
class MainActivity : Activity() {
  lateinit var player: DrmXUniversalPlayer
    private set
  lateinit var playlistScope: String
    private set
  lateinit var playlistPreferences: SharedPreferences
    private set
  lateinit var capabilities: PlaybackPlatformCapabilities
    private set
  lateinit var offlineManager: DrmXOfflineManager
    private set
  lateinit var catalogItems: List<DrmXPlaylistItem>
    private set
  lateinit var downloadProgress: ProgressBar
    private set
  lateinit var status: TextView
    private set
  /** Set while a DownloadHelper prepares; released on destroy. */
  var pendingDownloadHelper: DownloadHelper? = null
  private lateinit var log: DrmXDiagnosticLog
  private lateinit var uploader: DiagnosticUploader
  private lateinit var login: DemoSessionLoginClient
  private lateinit var signInButton: Button
  /** The demo login cookie, null until signed in. */
  private var cookie: String? = null
  private var onlineButtonsEnabled = true
  /** Content ids whose license or download helper is being prepared. */
  private val preparing = mutableSetOf<String>()
  /** Downloads of the download index by id (the offline license id). */
  private val downloads = HashMap<String, Download>()

  private val downloadListener = object : DownloadManager.Listener {
    override fun onDownloadChanged(manager: DownloadManager, download: Download, finalException: Exception?) {
      val id = offlineManager.listStoredLicenses().firstOrNull { it.offlineLicenseId == download.request.id }?.contentId
      finalException?.let { recordFailure("android.download.failed", it, id ?: download.request.id) }
      if (download.state == Download.STATE_COMPLETED) showStatus("Download complete. Turn on Downloaded videos to watch offline.")
      refreshDownloadState()
    }

    override fun onDownloadRemoved(manager: DownloadManager, download: Download) = refreshDownloadState()
  }

  /** Signs in once, then answers every authorization with the cookie. */
  private val authenticate = object : DrmXAuthenticationProvider {
    override fun authorize(item: DrmXPlaylistItem, completion: (Result<Map<String, String>>) -> Unit): AutoCloseable {
      var open = true
      withCookie { result -> if (open) completion(result.map { mapOf("Cookie" to it) }) }
      // Closing the handle drops an answer that arrives later.
      return AutoCloseable { open = false }
    }
  }

  /**
   * Downloads are media3 downloads (id = offline license id) with the stored offline licenses;
   * an item is downloaded when both exist and the download completed.
   */
  private val offline = object : DrmXOfflineRenewalDelegate {
    override val canRenew: Boolean get() = isConnected() && cookie != null

    override fun state(contentId: String): String = if (contentId in preparing) "Preparing…" else {
      val download = downloadOf(contentId)
      when (download?.state) {
        Download.STATE_COMPLETED -> "Downloaded"
        Download.STATE_DOWNLOADING -> "Downloading ${download.percentDownloaded.toInt().coerceAtLeast(0)}%"
        Download.STATE_QUEUED, Download.STATE_RESTARTING -> "Queued"
        Download.STATE_STOPPED -> "Paused"
        Download.STATE_FAILED -> "Retry download"
        Download.STATE_REMOVING -> "Removing…"
        else -> "Download"
      }
    }

    override fun isDownloaded(contentId: String): Boolean = downloadOf(contentId)?.state == Download.STATE_COMPLETED

    override fun download(item: DrmXPlaylistItem) {
      if (item.contentId in preparing || pendingDownloadHelper != null) return
      if (!isConnected()) return showStatus("Connect to the internet to download videos.")
      preparing += item.contentId
      updateControls()
      withCookie { result ->
        val callback = ResumeDownloadCallback(this@MainActivity, item.contentId)
        runCatching {
          val headers = mapOf("Cookie" to result.getOrThrow())
          // A stored license is checked and renewed when due rather than acquired again.
          if (offlineManager.getStoredLicense(item.contentId) == null) {
            offlineManager.acquireLicense(DemoConfiguration.sessionEndpoint, item.contentId, capabilities, headers, callback)
          } else {
            offlineManager.prepareLicense(
              DemoConfiguration.sessionEndpoint, item.contentId, capabilities, headers,
              player.configuration.offline, callback = callback
            )
          }
        }.onFailure { callback.complete(Result.failure(it)) }
      }
    }

    override fun open(item: DrmXPlaylistItem, completion: (Result<DrmXOfflinePlayback>) -> Unit): AutoCloseable {
      completion(runCatching {
        val download = checkNotNull(downloadOf(item.contentId)?.takeIf { it.state == Download.STATE_COMPLETED }) {
          "This video is not downloaded."
        }
        // The height chosen for this download travels in its request data.
        val height = runCatching { JSONObject(String(download.request.data)).optInt("height") }.getOrNull()
        offlineManager.createPlayback(
          item.contentId,
          streamKeys = download.request.streamKeys,
          selectedHeight = height?.takeIf { it > 0 }
        )
      }.onFailure { recordFailure("android.offline.open.failed", it, item.contentId) })
      return AutoCloseable {}
    }

    override fun remove(item: DrmXPlaylistItem, completion: (Result<Unit>) -> Unit) {
      offlineManager.getStoredLicense(item.contentId)?.let {
        OfflineTestRuntime.downloadManager.removeDownload(it.offlineLicenseId)
      }
      runCatching {
        offlineManager.removeLocalLicense(item.contentId, object : DrmXOfflineLicenseCallback {
          override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
            refreshDownloadState()
            completion(result.map {})
          }
        })
      }.onFailure { completion(Result.failure(it)) }
    }

    override fun renew(
      item: DrmXPlaylistItem,
      configuration: DrmXOfflineConfiguration,
      force: Boolean,
      completion: (Result<Unit>) -> Unit
    ): AutoCloseable? {
      val headers = mapOf("Cookie" to checkNotNull(cookie) { "Sign in to renew downloaded licenses." })
      offlineManager.prepareLicense(
        DemoConfiguration.sessionEndpoint, item.contentId, capabilities, headers, configuration, force,
        RenewLicenseCallback(this@MainActivity, { completion(it.map {}) }, item.contentId)
      )
      setOnlineButtonsEnabled(false)
      return null
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    DrmXPlayer.protectWindow(window)
    OfflineTestRuntime.initialize(this)
    playlistScope = DrmXStorageScope.create(DemoConfiguration.sessionEndpoint, "demo-tenant", "demo-viewer")
    playlistPreferences = getSharedPreferences("drmx-sample-playlist", Context.MODE_PRIVATE)
    val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
    capabilities = WidevineCapabilities.offlinePlaybackCapabilities("android", resources.displayMetrics, version)
    offlineManager = DrmXOfflineManager(this, storageNamespace = playlistScope)
    log = DrmXDiagnosticLog(this, playlistScope)
    uploader = DiagnosticUploader(log)
    login = DemoSessionLoginClient()
    catalogItems = DemoConfiguration.playlist

    val view = DrmXUniversalPlayerView(this)
    downloadProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      max = 100
      visibility = View.GONE
    }
    status = TextView(this).apply { setPadding(dp(12), dp(4), dp(12), dp(4)) }
    signInButton = Button(this).apply { setOnClickListener { signIn() } }
    val copyLog = Button(this).apply {
      text = "Copy log"
      setOnClickListener {
        getSystemService(ClipboardManager::class.java)
          ?.setPrimaryClip(ClipData.newPlainText("DRM-X diagnostics", log.exportText()))
        showStatus("Diagnostic log copied.")
      }
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(LinearLayout(context).apply { addView(signInButton); addView(copyLog) })
      addView(downloadProgress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
      addView(status, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
      addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    })

    player = DrmXUniversalPlayer(
      view = view,
      endpoint = DemoConfiguration.sessionEndpoint,
      storageNamespace = playlistScope,
      configuration = DrmXPlayerConfiguration.catalog(),
      authenticate = authenticate,
      core = DrmXPlayer(
        this,
        mediaSourceFactory = DefaultMediaSourceFactory(OfflineTestRuntime.cacheDataSourceFactory()),
        offlineMediaSourceFactory = DefaultMediaSourceFactory(OfflineTestRuntime.offlineDataSourceFactory()),
        storageNamespace = playlistScope
      ),
      offline = offline
    )
    player.loadPlaylist(catalogItems)
    OfflineTestRuntime.downloadManager.addListener(downloadListener)
    showStatus("Sign in, then play or download a video.")
    refreshDownloadState()
  }

  override fun onStart() {
    super.onStart()
    player.onStart()
  }

  override fun onStop() {
    player.onStop()
    super.onStop()
  }

  override fun onDestroy() {
    OfflineTestRuntime.downloadManager.removeListener(downloadListener)
    pendingDownloadHelper?.release()
    pendingDownloadHelper = null
    player.close()
    offlineManager.close()
    uploader.close()
    login.close()
    super.onDestroy()
  }

  /**
   * Prepares a DownloadHelper for the license's manifest, with the stored key set so protected
   * tracks count as supported; EnqueueDownloadCallback lets the user choose and enqueues.
   */
  fun enqueueDownload(info: DrmXOfflineLicenseInfo, complete: (Boolean) -> Unit) {
    try {
      val selection = DownloadHelper.getDefaultTrackSelectorParameters(this)
      val helper = DownloadHelper.Factory()
        .setDataSourceFactory(OfflineTestRuntime.upstreamDataSourceFactory)
        .setRenderersFactory(DefaultRenderersFactory(this))
        .setTrackSelectionParameters(selection)
        .create(offlineManager.createPlayback(info.contentId).mediaItem)
      pendingDownloadHelper = helper
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      showStatus("Preparing download…")
      updateControls()
      helper.prepare(EnqueueDownloadCallback(this, info, complete, selection))
    } catch (error: Exception) {
      recordFailure("android.download.prepare.failed", error, info.contentId)
      showStatus(DrmXDiagnosticLog.userMessage(error))
      complete(false)
    }
  }

  /** Ends the preparation of id; a failed or cancelled one also drops keep-screen-on. */
  fun finishDownloadPreparation(id: String, ok: Boolean) {
    preparing -= id
    if (ok) updateControls() else refreshDownloadState()
  }

  fun showStatus(text: String) {
    status.text = text
  }

  /**
   * Records the failure with the device, network and playback context, then uploads pending
   * events when signed in (at most every 30 seconds).
   */
  fun recordFailure(operation: String, error: Throwable, id: String) {
    log.record(
      operation, error, mapOf(
        "securityLevel" to (capabilities.widevineSecurityLevel ?: "unknown"),
        "provisioningModel" to WidevineCapabilities.provisioningModel(),
        "network" to if (isConnected()) "connected" else "disconnected",
        "activeMode" to when {
          !::player.isInitialized || player.core.media3Player.mediaItemCount == 0 -> "none"
          player.offlineMode -> "offline"
          else -> "streaming"
        }
      )
    )
    uploader.flush(
      DemoConfiguration.diagnosticsEndpoint, DemoConfiguration.sessionEndpoint, id, capabilities.sdkVersion,
      cookie?.let { mapOf("Cookie" to it) }.orEmpty()
    )
  }

  fun updateControls() {
    if (isDestroyed) return
    signInButton.text = if (cookie == null) "Sign in" else "Signed in"
    signInButton.isEnabled = onlineButtonsEnabled && isConnected() && pendingDownloadHelper == null
    player.refreshDownloads()
  }

  /** Reads the download states, shows the progress and hands the change on to the player. */
  fun refreshDownloadState() {
    if (isDestroyed) return
    downloads.clear()
    OfflineTestRuntime.downloadManager.downloadIndex.getDownloads().use {
      while (it.moveToNext()) downloads[it.download.request.id] = it.download
    }
    val active = OfflineTestRuntime.downloadManager.currentDownloads
    val busy = active.isNotEmpty() || preparing.isNotEmpty() || pendingDownloadHelper != null
    downloadProgress.visibility = if (busy) View.VISIBLE else View.GONE
    active.firstOrNull { it.percentDownloaded >= 0 }?.let {
      downloadProgress.isIndeterminate = false
      downloadProgress.progress = it.percentDownloaded.toInt()
    }
    if (!busy) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    updateControls()
  }

  fun setOnlineButtonsEnabled(enabled: Boolean) {
    onlineButtonsEnabled = enabled
    updateControls()
  }

  @Suppress("DEPRECATION")
  fun isConnected(): Boolean =
    getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

  fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

  private fun downloadOf(contentId: String): Download? =
    offlineManager.getStoredLicense(contentId)?.let { downloads[it.offlineLicenseId] }

  /** Uses the cookie of an earlier sign-in, or signs in first. */
  private fun withCookie(done: (Result<String>) -> Unit) {
    cookie?.let { return done(Result.success(it)) }
    signIn(done)
  }

  private fun signIn(done: (Result<String>) -> Unit = {}) {
    setOnlineButtonsEnabled(false)
    login.signIn(DemoConfiguration.loginEndpoint) { result ->
      result
        .onSuccess { cookie = it; showStatus("Signed in.") }
        .onFailure {
          recordFailure("android.demo.login.failed", it, DemoConfiguration.contentId)
          showStatus(DrmXDiagnosticLog.userMessage(it))
        }
      setOnlineButtonsEnabled(true)
      done(result)
    }
  }
}
