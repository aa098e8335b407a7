/*
 * Builds an online Media3 DRM session manager from a media item's DRM configuration and supplies
 * the callback it uses for network requests. Key requests always go straight to the item's license
 * server through HttpMediaDrmCallback, carrying the item's headers. Provisioning goes direct when
 * no provisioning configuration is given. Otherwise it goes to a relay URL that receives the real
 * target in a header. A failed provisioning attempt is rethrown with a DrmXProvisioningFailure
 * suppressed on it, which records the route and the elapsed time.
 */
package com.bradavio.drmx.player

import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import java.util.UUID

object DrmXDrmSessions {
    fun create(
        drm: MediaItem.DrmConfiguration,
        dataSourceFactory: DataSource.Factory,
        provisioning: DrmXProvisioningConfiguration?,
    ): DefaultDrmSessionManager {
        val manager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(drm.scheme, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(drm.multiSession)
            .setPlayClearSamplesWithoutKeys(drm.playClearContentWithoutKey)
            .setUseDrmSessionsForClearContent(*drm.forcedSessionTrackTypes.toIntArray())
            .build(callback(drm, dataSourceFactory, provisioning))
        // With a null keySetId, keys are fetched from the license server; a stored keySetId makes
        // the manager restore those keys. setMode must run before the manager hands out any
        // session, which is why it follows build directly.
        manager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drm.keySetId)
        return manager
    }

    /**
     * When a relayFactory is passed, it replaces the default factory, so relay requests then get
     * neither the authentication headers, the provisioning-URL header nor the timeouts below.
     */
    @OptIn(UnstableApi::class)
    internal fun callback(
        drm: MediaItem.DrmConfiguration,
        dataSourceFactory: DataSource.Factory,
        provisioning: DrmXProvisioningConfiguration?,
        relayFactory: DataSource.Factory? = null,
    ): MediaDrmCallback {
        val direct = HttpMediaDrmCallback(
            drm.licenseUri?.toString(),
            drm.forceDefaultLicenseUri,
            dataSourceFactory,
        )
        // These headers are applied to key requests only; provisioning requests do not carry them.
        drm.licenseRequestHeaders.forEach { (key, value) ->
            direct.setKeyRequestProperty(key, value)
        }
        return object : MediaDrmCallback {
            override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest) =
                direct.executeKeyRequest(uuid, request)
            override fun executeProvisionRequest(
                uuid: UUID,
                request: ExoMediaDrm.ProvisionRequest,
            ): MediaDrmCallback.Response {
                val started = SystemClock.elapsedRealtime()
                return try {
                    // The early return sits inside the try, so a failed direct provisioning is
                    // also tagged, with route "direct".
                    val relay = provisioning
                        ?: return direct.executeProvisionRequest(uuid, request)
                    // The relay receives the original provisioning URL in a header and forwards the request.
                    HttpMediaDrmCallback(
                        null,
                        relayFactory ?: DefaultHttpDataSource.Factory()
                            .setConnectTimeoutMs(10_000)
                            .setReadTimeoutMs(25_000)
                            .setDefaultRequestProperties(
                                relay.customerAuthenticationHeaders +
                                    ("X-DRMX-Provisioning-URL" to request.defaultUrl),
                            ),
                    ).executeProvisionRequest(
                        uuid,
                        ExoMediaDrm.ProvisionRequest(request.data, relay.relayUrl),
                    )
                } catch (error: MediaDrmCallbackException) {
                    // The original exception is rethrown unchanged, and the suppressed entry adds
                    // the route and the milliseconds since started. For example, a relay call that
                    // fails 1200 ms in yields ("relay", 1200, cause), and the error itself stands
                    // in for the cause when there is none.
                    error.addSuppressed(
                        DrmXProvisioningFailure(
                            if (provisioning == null) "direct" else "relay",
                            SystemClock.elapsedRealtime() - started,
                            error.cause ?: error,
                        ),
                    )
                    throw error
                }
            }
        }
    }
}
