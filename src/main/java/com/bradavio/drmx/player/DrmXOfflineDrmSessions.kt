/*
 * Builds a DRM session manager for offline Widevine playback that can only use a license already
 * stored on the device. Its callback rejects every provisioning and key request, so playback
 * depends entirely on the keySetId in the configuration.
 */
package com.bradavio.drmx.player

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import java.util.UUID

@OptIn(UnstableApi::class)
object DrmXOfflineDrmSessions {
    // Offline playback must use the stored license only; any network request fails.
    internal val localOnlyCallback = object : MediaDrmCallback {
        override fun executeProvisionRequest(
            uuid: UUID,
            request: ExoMediaDrm.ProvisionRequest,
        ): MediaDrmCallback.Response =
            throw DrmXOfflineLicenseUnavailable()

        override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): MediaDrmCallback.Response =
            throw DrmXOfflineLicenseUnavailable()
    }

    fun create(
        drm: MediaItem.DrmConfiguration,
        provider: ExoMediaDrm.Provider = FrameworkMediaDrm.DEFAULT_PROVIDER,
    ): DefaultDrmSessionManager {
        // Fails fast with IllegalArgumentException for a non-Widevine scheme or for a null or
        // empty keySetId.
        require(drm.scheme == C.WIDEVINE_UUID && drm.keySetId?.isNotEmpty() == true) {
            "Offline playback requires a stored Widevine license."
        }
        // Uses a single session, and setting keepalive to TIME_UNSET disables holding released
        // sessions open.
        val manager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(drm.scheme, provider)
            .setMultiSession(false)
            .setPlayClearSamplesWithoutKeys(drm.playClearContentWithoutKey)
            .setUseDrmSessionsForClearContent(*drm.forcedSessionTrackTypes.toIntArray())
            .setSessionKeepaliveMs(C.TIME_UNSET)
            .build(localOnlyCallback)
        // MODE_QUERY restores the stored license by its keySetId without requesting new keys.
        manager.setMode(DefaultDrmSessionManager.MODE_QUERY, drm.keySetId)
        return manager
    }
}
