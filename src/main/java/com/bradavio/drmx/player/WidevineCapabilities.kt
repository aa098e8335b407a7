/*
 * Works out whether the device supports Widevine and how tall the video it plays or downloads may
 * be. inspect opens a Widevine MediaDrm session, reads its properties and closes it, and reports
 * an unsupported profile if anything fails. playbackCapabilities combines the caller's ceiling,
 * the platform cap and the reported security level into a PlaybackPlatformCapabilities.
 * offlinePlaybackCapabilities passes that result through constrainOffline. Every height step uses
 * minOf, so each stage can only lower the value.
 */
package com.bradavio.drmx.player

import android.media.MediaDrm
import android.os.Build
import android.util.DisplayMetrics
import androidx.media3.common.C

internal object WidevineCapabilities {
    private const val WIDEVINE_SECURITY_LEVEL = "securityLevel"
    private const val WIDEVINE_SYSTEM_ID = "systemId"

    @JvmStatic
    fun customerMaximumHeight(
        clientPlatform: String,
        maximumHeight: Int,
        mobileMaximumHeight: Int? = null
    ): Int {
        // A ceiling outside 144..4320 makes require throw IllegalArgumentException.
        require(maximumHeight in 144..4320)
        require(mobileMaximumHeight == null || mobileMaximumHeight in 144..4320)
        // Only "android" applies the mobile cap, so 2160 with a mobile cap of 1080 gives 1080. A
        // null mobile cap falls back to 4320 and leaves maximumHeight unchanged.
        return if (clientPlatform == "android") {
            minOf(maximumHeight, mobileMaximumHeight ?: 4320)
        } else {
            maximumHeight
        }
    }

    /**
     * The level is trimmed and upper-cased first, so " l1 " gets the 4320 cap. Any other level,
     * null included, caps at 576, so L3 with 1080 requested yields 576.
     */
    @JvmStatic
    fun maximumPlaybackHeight(
        securityLevel: String?,
        requestedHeight: Int
    ): Int = minOf(requestedHeight, if (securityLevel?.trim()?.uppercase() == "L1") 4320 else 576)

    internal fun constrain(capabilities: PlaybackPlatformCapabilities) =
        capabilities.copy(
            maximumHeight = maximumPlaybackHeight(
                capabilities.widevineSecurityLevel,
                capabilities.maximumHeight
            )
        )

    /**
     * With the default device height of 4320, the result equals maximumPlaybackHeight.
     */
    @JvmStatic
    fun maximumDownloadHeight(
        securityLevel: String?,
        licensedHeight: Int,
        deviceHeight: Int = 4320
    ): Int = minOf(
        deviceHeight,
        maximumPlaybackHeight(
            securityLevel,
            licensedHeight
        )
    )

    /**
     * Re-applying the cap leaves an already capped height unchanged. persistentState is forced to
     * true.
     */
    internal fun constrainOffline(capabilities: PlaybackPlatformCapabilities) =
        capabilities.copy(
            maximumHeight = maximumDownloadHeight(
                capabilities.widevineSecurityLevel,
                capabilities.maximumHeight
            ),
            persistentState = true
        )

    /**
     * Each call opens a new MediaDrm session through inspect.
     */
    internal fun unavailableError(): PlaybackSessionException? =
        if (inspect().supported) null else PlaybackSessionException(
            code = "widevine_unavailable",
            message = "Widevine could not be opened on this device. Check system updates or use a Widevine-capable device."
        )

    /**
     * Opening the session can fail, and so can reading or closing it. Any of these failures yields
     * "unknown".
     */
    @JvmStatic
    fun provisioningModel(): String = runCatching {
        val drm = MediaDrm(C.WIDEVINE_UUID)
        try {
            normalizeProvisioningModel(drm.stringProperty("provisioningModel"))
        } finally {
            drm.closeCompat()
        }
    }.getOrDefault("unknown")

    /**
     * Only the exact value BootCertificateChain is kept. Any other non-empty string becomes
     * "other".
     */
    internal fun normalizeProvisioningModel(value: String?): String = when (value) {
        "BootCertificateChain" -> "BootCertificateChain"
        "", null -> "unknown"
        else -> "other"
    }

    @JvmStatic
    fun inspect(): WidevineDeviceProfile {
        val supported = runCatching { MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID) }
            .getOrDefault(false)
        if (!supported) {
            return WidevineDeviceProfile(
                supported = false,
                securityLevel = null,
                systemId = null,
                vendor = null,
                version = null
            )
        }
        // If creating MediaDrm fails after the scheme check passed, the result still reports
        // supported = false.
        return runCatching {
            val drm = MediaDrm(C.WIDEVINE_UUID)
            try {
                WidevineDeviceProfile(
                    supported = true,
                    securityLevel = drm.stringProperty(WIDEVINE_SECURITY_LEVEL),
                    systemId = drm.stringProperty(WIDEVINE_SYSTEM_ID),
                    vendor = drm.stringProperty(MediaDrm.PROPERTY_VENDOR),
                    version = drm.stringProperty(MediaDrm.PROPERTY_VERSION)
                )
            } finally {
                drm.closeCompat()
            }
        }.getOrDefault(
            WidevineDeviceProfile(
                supported = false,
                securityLevel = null,
                systemId = null,
                vendor = null,
                version = null
            )
        )
    }

    @JvmStatic
    @JvmOverloads
    fun playbackCapabilities(
        clientPlatform: String,
        displayMetrics: DisplayMetrics,
        applicationVersion: String? = null,
        maximumHeight: Int = 4320,
        mobileMaximumHeight: Int? = null
    ): PlaybackPlatformCapabilities {
        // The customer ceiling is worked out first and then capped by the security level. So on
        // Android with a mobile cap of 1080 and level L3, the result is 576.
        val customerMaximumHeight = customerMaximumHeight(
            clientPlatform,
            maximumHeight,
            mobileMaximumHeight
        )
        val profile = inspect()
        require(maximumHeight in 144..4320) {
            "Set a customer quality ceiling between 144 and 4320."
        }
        // secureDecoder needs the raw level to equal "L1" exactly, while the height cap trims and
        // ignores case.
        return PlaybackPlatformCapabilities(
            clientPlatform = clientPlatform,
            drmSystems = if (profile.supported) listOf("widevine") else emptyList(),
            manifestTypes = listOf("dash"),
            maximumHeight = maximumPlaybackHeight(profile.securityLevel, customerMaximumHeight),
            secureDecoder = profile.securityLevel == "L1",
            persistentState = false,
            widevineSecurityLevel = profile.securityLevel,
            applicationVersion = applicationVersion,
            sdkVersion = "1.0.0-beta.16"
        )
    }

    @JvmStatic
    @JvmOverloads
    fun offlinePlaybackCapabilities(
        clientPlatform: String,
        displayMetrics: DisplayMetrics,
        applicationVersion: String? = null,
        maximumHeight: Int = 4320,
        mobileMaximumHeight: Int? = null
    ): PlaybackPlatformCapabilities = constrainOffline(
        playbackCapabilities(
            clientPlatform = clientPlatform,
            displayMetrics = displayMetrics,
            applicationVersion = applicationVersion,
            maximumHeight = maximumHeight,
            mobileMaximumHeight = mobileMaximumHeight
        )
    )

    /**
     * Both an exception from getPropertyString and a blank value become null.
     */
    private fun MediaDrm.stringProperty(name: String) =
        runCatching { getPropertyString(name).ifBlank { null } }.getOrNull()

    @Suppress("DEPRECATION")
    private fun MediaDrm.closeCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) close()
        else {
            release()
        }
    }
}
