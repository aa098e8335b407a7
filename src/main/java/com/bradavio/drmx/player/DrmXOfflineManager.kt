/*
 * Manages Widevine offline licenses for DASH content and keeps one stored record per content ID in
 * OfflineLicenseStore. Acquire, recover, renew and release first ask sessionClient for an offline
 * license session for the operation. The license work then runs on the executor through execute,
 * and results are posted to callbackHandler. prepareLicense chains checkLicense into recovery or
 * renewal. createDownloadRequest and createPlayback read the stored record synchronously and build
 * Media3 objects from it. After close, public calls that check the closed flag throw, and work
 * that reaches execute later gets a failure instead.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.media.MediaDrm
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.StreamKey
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * With the defaults, license work runs one task at a time on a single-thread executor, and
 * callbacks are delivered on the main looper.
 */
public class DrmXOfflineManager @JvmOverloads constructor(
    context: Context,
    private val sessionClient: PlaybackSessionClient = PlaybackSessionClient(),
    private val dataSourceFactory: DataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent("DRM-X-Android/1.0.0-beta.16")
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(20_000),
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val callbackHandler: Handler = Handler(Looper.getMainLooper()),
    storageNamespace: String = "default",
) : AutoCloseable {
    /**
     * Volatile because createHelper reads it on the executor thread. A new value affects only
     * helpers built after it is set.
     */
    @Volatile
    public var provisioningConfiguration: DrmXProvisioningConfiguration? = null

    /**
     * Set once by close. checkOpen turns it into a synchronous exception, and execute turns it
     * into a callback failure.
     */
    private val closed = AtomicBoolean(false)
    private val store = OfflineLicenseStore(context.applicationContext, storageNamespace)

    /**
     * Needs an existing record, because checkLicense throws synchronously when nothing is stored.
     * A failed check or an EXPIRED state leads to recovery. Otherwise the license is renewed when
     * force is set or the renewal policy asks for it. In every other case the check result is
     * returned as is.
     */
    public fun prepareLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        configuration: DrmXOfflineConfiguration = DrmXOfflineConfiguration(),
        force: Boolean = false,
        callback: DrmXOfflineLicenseCallback,
    ) {
        checkLicense(
            contentId,
            object : DrmXOfflineLicenseCallback {
                override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
                    // close may run while the check is queued, so no new server work is started
                    // after it.
                    if (closed.get()) {
                        callback.complete(Result.failure(CancellationException("The offline manager is closed.")))
                        return
                    }
                    // A failed check yields null here. The error itself is not returned; recovery
                    // is tried instead.
                    val current = result.getOrNull()
                    if (current == null || current.state == DrmXOfflineLicenseState.EXPIRED) {
                        recoverLicense(
                            endpoint,
                            contentId,
                            capabilities,
                            customerAuthenticationHeaders,
                            callback,
                        )
                        return
                    }
                    if (!force &&
                        !DrmXOfflineRenewalPolicy.needsRenewal(
                            current,
                            configuration.renewBeforeSeconds,
                        )
                    ) {
                        // The check result already carries the remaining durations read from the
                        // device.
                        callback.complete(result)
                        return
                    }
                    renewLicense(
                        endpoint,
                        contentId,
                        capabilities,
                        customerAuthenticationHeaders,
                        object : DrmXOfflineLicenseCallback {
                            override fun complete(renewResult: Result<DrmXOfflineLicenseInfo>) {
                                // Same guard as above, because the renewal completes
                                // asynchronously and close may have run in between.
                                if (closed.get()) {
                                    callback.complete(
                                        Result.failure(CancellationException("The offline manager is closed.")),
                                    )
                                    return
                                }
                                // A renewal that fails with MediaDrm's ERROR_LICENSE_RESTORE anywhere in the cause chain
                                // falls back to acquiring the license again.
                                val restoreUnavailable =
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                        generateSequence(renewResult.exceptionOrNull()) { it.cause }.any {
                                            it is MediaDrm.MediaDrmStateException && it.errorCode == MediaDrm.ErrorCodes.ERROR_LICENSE_RESTORE
                                        }
                                if (restoreUnavailable) {
                                    recoverLicense(
                                        endpoint,
                                        contentId,
                                        capabilities,
                                        customerAuthenticationHeaders,
                                        callback,
                                    )
                                } else {
                                    callback.complete(renewResult)
                                }
                            }
                        },
                    )
                }
            },
        )
    }

    /**
     * Throws IllegalArgumentException on the caller's thread when a record already exists for the
     * content ID. No existing license ID is sent with the ACQUIRE request.
     */
    public fun acquireLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback,
    ) {
        checkOpen()
        require(store.get(contentId) == null) {
            "An offline license is already stored for this Content ID; renew or release it first."
        }
        // This action runs on the executor only after the server has returned a session.
        requestSession(endpoint, contentId, capabilities, OfflineLicenseOperation.ACQUIRE, null, customerAuthenticationHeaders, callback) { session ->
            acquire(session)
        }
    }

    public fun acquireLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        callback: DrmXOfflineLicenseCallback,
    ) {
        acquireLicense(endpoint, contentId, capabilities, emptyMap(), callback)
    }

    /**
     * Uses an ACQUIRE session but keeps the stored identity. If the server reports a different
     * offlineLicenseId or manifestUrl, the require fails inside execute. It then reaches the
     * callback as a plain IllegalArgumentException, not wrapped by offlineFailure. On success,
     * acquire replaces the stored key set.
     */
    public fun recoverLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback,
    ) {
        checkOpen()
        val current = requireStored(contentId)
        requestSession(
            endpoint,
            contentId,
            capabilities,
            OfflineLicenseOperation.ACQUIRE,
            null,
            customerAuthenticationHeaders,
            callback,
        ) { session ->
            require(
                session.offlineLicenseId == current.offlineLicenseId &&
                    session.manifestUrl == current.manifestUrl,
            ) { "This content has changed; download it again before offline playback." }
            acquire(session)
        }
    }

    /**
     * Sends the stored offlineLicenseId with a RENEW request. The server must allow renewal and
     * keep the same identity and manifest. When the server's policy widens what the stored license
     * covers, a fresh license is acquired. Otherwise the existing key set is renewed in place.
     */
    public fun renewLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback,
    ) {
        checkOpen()
        val current = requireStored(contentId)
        requestSession(
            endpoint,
            contentId,
            capabilities,
            OfflineLicenseOperation.RENEW,
            current.offlineLicenseId,
            customerAuthenticationHeaders,
            callback,
        ) { session ->
            require(session.policy.renewAllowed) { "The server policy does not allow renewal." }
            require(
                session.offlineLicenseId == current.offlineLicenseId &&
                    session.manifestUrl == current.manifestUrl,
            ) { "This download identity or media package changed. Download it again before offline playback." }
            // Example: the record has maximumHeight 720 and tracks [video, audio]. A policy of
            // 1080 or one adding a new track type goes to acquire. A policy of 480 goes to renew,
            // which then writes 480 into the record.
            if (session.policy.maximumHeight > current.maximumHeight ||
                session.policy.allowedTrackTypes.any { it !in current.allowedTrackTypes }
            ) {
                acquire(session)
            } else {
                renew(session, current)
            }
        }
    }

    /**
     * Same as the full renewLicense but with no customer authentication headers.
     */
    public fun renewLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        callback: DrmXOfflineLicenseCallback,
    ) {
        renewLicense(endpoint, contentId, capabilities, emptyMap(), callback)
    }

    /**
     * Sends a RELEASE request carrying the stored license ID. The local record is dropped only
     * after the license server accepts the release.
     */
    public fun releaseLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback,
    ) {
        checkOpen()
        val current = requireStored(contentId)
        requestSession(
            endpoint,
            contentId,
            capabilities,
            OfflineLicenseOperation.RELEASE,
            current.offlineLicenseId,
            customerAuthenticationHeaders,
            callback,
        ) { session ->
            release(session, current)
        }
    }

    public fun releaseLicense(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        callback: DrmXOfflineLicenseCallback,
    ) {
        releaseLicense(endpoint, contentId, capabilities, emptyMap(), callback)
    }

    /**
     * Makes no server session request. A helper is built from the stored license server URL and
     * used only to read the remaining durations of the key set on the device. Any failure is
     * wrapped with the offline_license_check_failed code.
     */
    public fun checkLicense(
        contentId: String,
        callback: DrmXOfflineLicenseCallback,
    ) {
        checkOpen()
        val current = requireStored(contentId)
        execute(callback) {
            val helper = createHelper(current.licenseServerUrl, emptyMap())
            try {
                // The durations come from the stored key set, so toInfo gets real values here,
                // unlike the synchronous getters below.
                return@execute current.toInfo(helper.remainingDurations(current.keySetId))
            } catch (exception: Exception) {
                throw offlineFailure(
                    "offline_license_check_failed",
                    "Could not check the offline license. Stop offline playback before checking or renewing it.",
                    exception,
                )
            } finally {
                // The helper is released on both success and failure so its DRM session manager is
                // not left open.
                helper.release()
            }
        }
    }

    /**
     * Runs on the caller's thread and passes null durations, so no DRM query is made.
     */
    public fun getStoredLicense(contentId: String): DrmXOfflineLicenseInfo? = store.get(contentId)?.toInfo(null)

    public fun listStoredLicenses(): List<DrmXOfflineLicenseInfo> = store.all().map { it.toInfo(null) }

    /**
     * Works only on the device and never contacts the license server. A missing record is reported
     * through the callback, unlike the other operations, because requireStored runs inside
     * execute.
     */
    public fun removeLocalLicense(
        contentId: String,
        callback: DrmXOfflineLicenseCallback,
    ) {
        checkOpen()
        execute(callback) {
            val current = requireStored(contentId)
            // removeOfflineLicense needs API 29. Below it, and whenever removal throws, the key
            // set stays on the device, but the record is still removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runCatching {
                    val drm = MediaDrm(C.WIDEVINE_UUID)
                    try {
                        drm.removeOfflineLicense(current.keySetId)
                    } finally {
                        drm.release()
                    }
                }
            }
            store.remove(contentId)
            return@execute current.toInfo(null).copy(state = DrmXOfflineLicenseState.RELEASED)
        }
    }

    /**
     * Requests every stream, because there are no stream keys, and uses empty selection metadata.
     */
    public fun createDownloadRequest(contentId: String): DownloadRequest = createDownloadRequest(contentId, emptyList())

    /**
     * The stored offlineLicenseId becomes the download ID and the stored manifest URL the download
     * URI. The key set array is copied so changes made by a download component cannot alter the
     * stored record's array.
     */
    @JvmOverloads
    public fun createDownloadRequest(
        contentId: String,
        streamKeys: List<StreamKey>,
        selectionMetadata: ByteArray = byteArrayOf(),
    ): DownloadRequest {
        val current = requireStored(contentId)
        return DownloadRequest
            .Builder(current.offlineLicenseId, Uri.parse(current.manifestUrl))
            .setMimeType("application/dash+xml")
            .setStreamKeys(streamKeys)
            .setKeySetId(current.keySetId.copyOf())
            .setData(selectionMetadata)
            .build()
    }

    /**
     * mediaUri can point at another location, such as downloaded content; when it is null, the
     * stored manifest URL is used. Multi-session is off so a single session serves the stored key
     * set.
     */
    @JvmOverloads
    public fun createPlayback(
        contentId: String,
        mediaUri: Uri? = null,
        mimeType: String = "application/dash+xml",
        streamKeys: List<StreamKey> = emptyList(),
        selectedHeight: Int? = null,
    ): DrmXOfflinePlayback {
        val current = requireStored(contentId)
        val drmConfiguration =
            MediaItem.DrmConfiguration
                .Builder(C.WIDEVINE_UUID)
                .setKeySetId(current.keySetId.copyOf())
                .setMultiSession(false)
                .build()
        val mediaItem =
            MediaItem
                .Builder()
                .setMediaId(current.contentId)
                .setUri(mediaUri ?: Uri.parse(current.manifestUrl))
                .setMimeType(mimeType)
                .setStreamKeys(streamKeys)
                .setDrmConfiguration(drmConfiguration)
                .build()
        // Example with maximumHeight 720: null and 720 pass, while 1080 and 0 throw
        // IllegalArgumentException on the caller's thread.
        require(selectedHeight == null || selectedHeight in 1..current.maximumHeight) {
            "The downloaded quality exceeds this license."
        }
        return DrmXOfflinePlayback(current.toInfo(null), mediaItem, selectedHeight)
    }

    /**
     * compareAndSet makes repeat calls no-ops. shutdown lets tasks already queued on the executor
     * run and post their results.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        sessionClient.close()
        executor.shutdown()
    }

    /**
     * When Widevine is unavailable, the callback completes synchronously on the caller's thread,
     * not through callbackHandler. The server sees the capabilities only after
     * WidevineCapabilities.constrainOffline has narrowed them.
     */
    private fun requestSession(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        operation: OfflineLicenseOperation,
        offlineLicenseId: String?,
        customerAuthenticationHeaders: Map<String, String>,
        callback: DrmXOfflineLicenseCallback,
        action: (OfflineLicenseSession) -> DrmXOfflineLicenseInfo,
    ) {
        WidevineCapabilities.unavailableError()?.let {
            callback.complete(Result.failure(it))
            return
        }
        sessionClient.createOfflineLicenseSession(
            endpoint = endpoint,
            contentId = contentId,
            capabilities = WidevineCapabilities.constrainOffline(capabilities),
            operation = operation,
            offlineLicenseId = offlineLicenseId,
            customerAuthenticationHeaders = customerAuthenticationHeaders,
            callback =
                object : OfflineLicenseSessionCallback {
                    // This callback may run on any thread; the action is moved onto the executor,
                    // and a failure is posted through callbackHandler.
                    override fun complete(result: Result<OfflineLicenseSession>) {
                        result
                            .onSuccess { session ->
                                execute(callback) { action(session) }
                            }.onFailure { callbackHandler.post { callback.complete(Result.failure(it)) } }
                    }
                },
        )
    }

    /**
     * Loads the manifest and the first encrypted format of period 0, then downloads a license for
     * it. It stores the new record only if the license reports USABLE, and finally removes a
     * replaced key set. A key set that was downloaded but not stored is released in the catch
     * block.
     */
    private fun acquire(session: OfflineLicenseSession): DrmXOfflineLicenseInfo {
        val helper = createHelper(session)
        var keySetId: ByteArray? = null
        return try {
            // Only period 0 is inspected for DRM initialization data.
            val manifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.parse(session.manifestUrl))
            require(manifest.periodCount > 0) { "The DASH manifest has no periods." }
            val format =
                DashUtil
                    .loadFormatWithDrmInitData(dataSourceFactory.createDataSource(), manifest.getPeriod(0))
                    ?: throw IllegalArgumentException(
                        "The DASH manifest has no playable encrypted representation.",
                    )
            requireNotNull(format.drmInitData) { "The DASH manifest has no Widevine initialization data." }
            val newKeySetId = helper.downloadLicense(format)
            keySetId = newKeySetId
            // One timestamp is used for both fields, so a fresh record shows acquired and updated
            // times as equal.
            val now = System.currentTimeMillis()
            val stored =
                StoredOfflineLicense(
                    offlineLicenseId = session.offlineLicenseId,
                    contentId = session.contentId,
                    manifestUrl = session.manifestUrl,
                    licenseServerUrl = session.drm.licenseServerUrl,
                    maximumHeight = session.policy.maximumHeight,
                    allowedTrackTypes = session.policy.allowedTrackTypes,
                    keySetId = newKeySetId,
                    acquiredAtEpochMilliseconds = now,
                    updatedAtEpochMilliseconds = now,
                    playerBranding = session.playerBranding,
                )
            val info = stored.toInfo(helper.remainingDurations(newKeySetId))
            // A license that is not USABLE throws before the record is written, so the catch block
            // releases the new key set.
            require(info.state == DrmXOfflineLicenseState.USABLE) { "The new offline license is not usable." }
            // Read before put so it still holds the key set being replaced.
            val previous = store.get(session.contentId)
            store.put(stored)
            // A renewal or recovery that acquires again replaces a stored key set. The old one is
            // removed from the device as removeLocalLicense does, so it is not left without a record.
            if (previous != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runCatching { MediaDrm(C.WIDEVINE_UUID).use { it.removeOfflineLicense(previous.keySetId) } }
            }
            info
        } catch (exception: Exception) {
            // runCatching keeps a failed release from hiding the original error.
            keySetId?.let { runCatching { helper.releaseLicense(it) } }
            throw offlineFailure(
                "offline_license_acquire_failed",
                "Could not acquire the offline license.",
                exception,
            )
        } finally {
            helper.release()
        }
    }

    /**
     * Keeps offlineLicenseId, contentId and acquiredAtEpochMilliseconds from the stored record.
     * The server-supplied fields and the renewed key set ID are replaced.
     */
    private fun renew(
        session: OfflineLicenseSession,
        current: StoredOfflineLicense,
    ): DrmXOfflineLicenseInfo {
        require(session.policy.renewAllowed) { "The server policy does not allow renewal." }
        val helper = createHelper(session)
        return try {
            val renewedKeySetId = helper.renewLicense(current.keySetId)
            val updated =
                current.copy(
                    manifestUrl = session.manifestUrl,
                    licenseServerUrl = session.drm.licenseServerUrl,
                    maximumHeight = session.policy.maximumHeight,
                    allowedTrackTypes = session.policy.allowedTrackTypes,
                    keySetId = renewedKeySetId,
                    updatedAtEpochMilliseconds = System.currentTimeMillis(),
                    playerBranding = session.playerBranding,
                )
            // The record is written before the durations are read. A failed duration read then
            // returns info with null durations rather than failing a renewal that is already
            // stored.
            store.put(updated)
            val durations = runCatching { helper.remainingDurations(renewedKeySetId) }
            updated.toInfo(durations.getOrNull())
        } catch (exception: Exception) {
            throw offlineFailure("offline_license_renew_failed", "Could not renew the offline license.", exception)
        } finally {
            helper.release()
        }
    }

    private fun release(
        session: OfflineLicenseSession,
        current: StoredOfflineLicense,
    ): DrmXOfflineLicenseInfo {
        // The server release must succeed before store.remove runs. A thrown release leaves the
        // record in place so the release can be retried.
        val helper = createHelper(session)
        return try {
            helper.releaseLicense(current.keySetId)
            store.remove(current.contentId)
            current.toInfo(null).copy(state = DrmXOfflineLicenseState.RELEASED)
        } catch (exception: Exception) {
            throw offlineFailure("offline_license_release_failed", "Could not release the offline license.", exception)
        } finally {
            helper.release()
        }
    }

    /**
     * The single header value joins scheme and value with a space, for example scheme Bearer and
     * value abc become "Bearer abc".
     */
    private fun createHelper(session: OfflineLicenseSession): OfflineLicenseHelper = createHelper(
        session.drm.licenseServerUrl,
        mapOf(
            session.drm.authorization.headerName to
                "${session.drm.authorization.scheme} ${session.drm.authorization.value}",
        ),
    )

    /**
     * setForceDefaultLicenseUri(true) makes the given URL override any license URL found in the
     * content. The SDK header is added last with +, so it replaces a caller header with the same
     * name.
     */
    private fun createHelper(
        licenseServerUrl: String,
        headers: Map<String, String>,
    ): OfflineLicenseHelper {
        val drmConfiguration =
            MediaItem.DrmConfiguration
                .Builder(C.WIDEVINE_UUID)
                .setLicenseUri(licenseServerUrl)
                .setForceDefaultLicenseUri(true)
                .setLicenseRequestHeaders(headers + ("X-DRMX-Device-SDK" to "1"))
                .build()
        return OfflineLicenseHelper(
            DrmXDrmSessions.create(drmConfiguration, dataSourceFactory, provisioningConfiguration),
            DrmSessionEventListener.EventDispatcher(),
        )
    }

    /**
     * In Media3, the pair holds the remaining license duration first and the remaining playback
     * duration second, in seconds.
     */
    private fun OfflineLicenseHelper.remainingDurations(keySetId: ByteArray): LicenseDurations {
        val duration = getLicenseDurationRemainingSec(keySetId)
        return LicenseDurations(
            duration.first.toLong(),
            duration.second.toLong(),
        )
    }

    /**
     * A closed manager completes the callback at once on the caller's thread with
     * IllegalStateException. Otherwise the action runs on the executor, runCatching captures any
     * Throwable it raises, and the result is posted to callbackHandler.
     */
    private fun execute(
        callback: DrmXOfflineLicenseCallback,
        action: () -> DrmXOfflineLicenseInfo,
    ) {
        if (closed.get()) {
            callback.complete(Result.failure(IllegalStateException("The DRM-X offline manager is closed.")))
            return
        }
        executor.execute {
            val result = runCatching(action)
            callbackHandler.post { callback.complete(result) }
        }
    }

    /**
     * The message carries the content ID, and a missing record surfaces as
     * IllegalArgumentException.
     */
    private fun requireStored(contentId: String): StoredOfflineLicense =
        store.get(contentId)
            ?: throw IllegalArgumentException("No offline license is stored for Content ID $contentId.")

    private fun checkOpen() {
        check(!closed.get()) { "The DRM-X offline manager is closed." }
    }

    /**
     * An existing PlaybackSessionException passes through unchanged, keeping its own code. Any
     * other exception is wrapped with the given code and message.
     */
    private fun offlineFailure(
        code: String,
        message: String,
        exception: Exception,
    ): Exception =
        exception as? PlaybackSessionException ?: PlaybackSessionException(
            code = code,
            message = message,
            cause = exception,
        )
}
