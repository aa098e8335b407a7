/*
 * Turns the player's current track groups into labelled choices for a picker, and applies a pick
 * back to the player as track selection parameters. A video height must pass two checks. It must
 * fit under a ceiling that WidevineCapabilities lowers for the playback info's security level. Its
 * tier, derived from the height, must also appear in the license's allowed track types. Quality
 * choices group video tracks by height. Audio and text choices carry an id built from type, group
 * hash and index, which selectTrack looks up again among the current tracks.
 */
package com.bradavio.drmx.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

object DrmXTrackSelection {

    /**
     * Returns the tallest height in 1..ceiling, or null when the ceiling is null or nothing fits;
     * e.g. [480, 720, 1080, 2160] with ceiling 1080 gives 1080, and ceiling 0 gives null.
     */
    internal fun preferredHeight(licensedSupportedHeights: List<Int>, ceiling: Int?): Int? {
        return ceiling?.let { maximum -> licensedSupportedHeights.filter { it in 1..maximum }.maxOrNull() }
    }

    @JvmStatic
    fun permitsHeight(
        height: Int,
        maximumHeight: Int,
        allowedTrackTypes: List<String>
    ): Boolean {
        // Unknown heights (zero or negative) and heights above the ceiling are refused before any
        // tier check.
        if (height <= 0 || height > maximumHeight) {
            return false
        }
        // Tier bounds are inclusive: 576 is SD, 720 and 1080 are HD, 1440 and 2160 are UHD1, and
        // anything taller is UHD2.
        val tier = when {
            height <= 576 -> "SD"
            height <= 1080 -> "HD"
            height <= 2160 -> "UHD1"
            else -> "UHD2"
        }
        // License entries are matched case-insensitively after stripping the prefix, so
        // "video_full_hd" becomes "HD" and "VIDEO_UHD1" becomes "UHD1".
        val allowed = allowedTrackTypes.map { it.uppercase().removePrefix("VIDEO_").let { value -> if (value == "FULL_HD") "HD" else value } }
        // An empty list, ALL or ALL_VIDEO admits every tier; otherwise, e.g., height 1080 with
        // ["VIDEO_SD"] is refused.
        return allowed.isEmpty() || allowed.contains("ALL") || allowed.contains("ALL_VIDEO") || allowed.contains(tier)
    }

    internal fun videoAllowed(group: Tracks.Group, index: Int, info: DrmXPlaybackInfo): Boolean {
        return group.isTrackSupported(index) && permitsHeight(
            group.getTrackFormat(index).height,
            info.effectiveHeight(),
            info.allowedTrackTypes
        )
    }

    /**
     * The license's maximum height, reduced by WidevineCapabilities according to the security
     * level.
     */
    private fun DrmXPlaybackInfo.effectiveHeight(): Int =
        WidevineCapabilities.maximumPlaybackHeight(widevineSecurityLevel, maximumHeight)

    /**
     * Overrides video selection with the allowed tracks of one group, keeping only exact height
     * matches when a height is given. A null height keeps all allowed tracks, so adaptive
     * switching stays among them. Returns false and leaves parameters untouched when no group
     * qualifies.
     */
    internal fun selectVideo(player: ExoPlayer, info: DrmXPlaybackInfo, height: Int?): Boolean {
        val candidates = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .mapNotNull { group ->
                val tracks = (0 until group.length).filter { index ->
                    videoAllowed(group, index, info) &&
                        (height == null || group.getTrackFormat(index).height == height)
                }
                if (tracks.isEmpty()) null else group to tracks
            }
        // Prefer the currently selected group, otherwise the first usable one
        val candidate = candidates.firstOrNull { it.first.isSelected } ?: candidates.firstOrNull() ?: return false
        // Clearing older video overrides and re-enabling video makes this override the only video
        // constraint; the max size bounds height only, leaving width unlimited.
        val parameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
            .setMaxVideoSize(Int.MAX_VALUE, info.effectiveHeight())
            .setOverrideForType(TrackSelectionOverride(candidate.first.mediaTrackGroup, candidate.second))
            .build()
        // Assigning only on a real change avoids triggering a fresh track selection when the same
        // pick is applied again.
        if (player.trackSelectionParameters != parameters) player.trackSelectionParameters = parameters
        return true
    }

    /**
     * One entry per distinct height, tallest first; returns an empty list until playback info
     * exists.
     */
    internal fun qualityChoices(
        player: ExoPlayer,
        info: DrmXPlaybackInfo?,
        requestedHeight: Int?
    ): List<DrmXTrackChoice> {
        val current = info ?: return emptyList()
        return player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group -> (0 until group.length).map { group to it } }
            .filter { (group, index) -> group.getTrackFormat(index).height > 0 }
            .groupBy { (group, index) -> group.getTrackFormat(index).height }
            .toSortedMap(reverseOrder())
            .map { (height, tracks) ->
                val licensed = permitsHeight(height, current.effectiveHeight(), current.allowedTrackTypes)
                // A height counts as supported if any track at that height, in any video group, is
                // supported.
                val supported = tracks.any { (group, index) -> group.isTrackSupported(index) }
                // These label thresholds differ from the license tiers, e.g. 1440 is labelled HD
                // here but is tier UHD1 in permitsHeight.
                val tier = when {
                    height >= 4320 -> " · 8K"
                    height >= 2160 -> " · 4K"
                    height >= 720 -> " · HD"
                    else -> ""
                }
                DrmXTrackChoice(
                    id = height.toString(),
                    label = "${height}p$tier",
                    selected = requestedHeight == height,
                    available = licensed && supported,
                    unavailableReason = when {
                        // When a height is both unlicensed and unsupported, the license reason is
                        // the one shown.
                        !licensed -> "Not included in this license"
                        !supported -> "Not supported by this device or DRM"
                        else -> null
                    },
                    height = height
                )
            }
    }

    /**
     * Lists every track of the type, unsupported ones included but marked unavailable.
     */
    internal fun trackChoices(player: ExoPlayer, type: Int): List<DrmXTrackChoice> {
        return player.currentTracks.groups.filter { it.type == type }
            .flatMap { group ->
                (0 until group.length).map { index ->
                    DrmXTrackChoice(
                        id = trackId(group, index),
                        label = trackLabel(group.getTrackFormat(index), type, index),
                        selected = group.isTrackSelected(index),
                        available = group.isTrackSupported(index),
                        unavailableReason = if (group.isTrackSupported(index)) null else "Not supported on this device",
                        language = group.getTrackFormat(index).language
                    )
                }
            }
    }

    internal fun selectTrack(player: ExoPlayer, type: Int, id: String?): Boolean {
        val builder = player.trackSelectionParameters.buildUpon().clearOverridesOfType(type)
        // A null text id disables subtitles outright instead of selecting a track.
        if (id == null && type == C.TRACK_TYPE_TEXT) {
            player.trackSelectionParameters = builder
                .setTrackTypeDisabled(type, true)
                .build()
            return true
        }
        // The id must match a supported track among the current tracks, otherwise false is
        // returned with parameters unchanged.
        val candidate = player.currentTracks.groups.filter { it.type == type }
            .flatMap { group -> (0 until group.length).map { group to it } }
            .firstOrNull { (group, index) -> trackId(group, index) == id && group.isTrackSupported(index) }
            ?: return false
        val format = candidate.first.getTrackFormat(candidate.second)
        builder.setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(candidate.first.mediaTrackGroup, candidate.second))
        // Alongside the override, the chosen track's language is stored as the preferred audio or
        // text language.
        if (type == C.TRACK_TYPE_AUDIO) {
            builder.setPreferredAudioLanguage(format.language)
        }
        if (type == C.TRACK_TYPE_TEXT) {
            builder.setPreferredTextLanguage(format.language).setSelectTextByDefault(true)
        }
        player.trackSelectionParameters = builder.build()
        return true
    }

    /**
     * The id embeds the group's hashCode, so an id matches in selectTrack only while that hash is
     * the same.
     */
    private fun trackId(group: Tracks.Group, index: Int): String =
        "${group.type}:${group.mediaTrackGroup.hashCode()}:$index"

    @JvmStatic
    fun languageName(tag: String?, fallback: String = "Unknown language"): String {
        // Null, blank or undetermined tags return the fallback.
        if (tag.isNullOrBlank() || tag == C.LANGUAGE_UNDETERMINED) {
            return fallback
        }
        val normalized = tag.lowercase().replace('_', '-')
        // Chinese script and region tags get fixed names, matched exactly or with further subtags;
        // e.g. "zh_CN" normalises to "zh-cn" and "zh-Hant-TW" to "zh-hant-tw".
        if (listOf("zh-cn", "zh-sg", "zh-hans").any { normalized == it || normalized.startsWith("$it-") }) {
            return "简体中文"
        }
        if (listOf("zh-tw", "zh-hk", "zh-mo", "zh-hant").any { normalized == it || normalized.startsWith("$it-") }) {
            return "繁體中文"
        }
        if (listOf("zh", "zho", "chi").contains(normalized)) {
            return "中文"
        }
        val locale = Locale.forLanguageTag(tag.replace('_', '-'))
        // The name is shown in the tag's own language, e.g. "fr" gives "français" and then
        // "Français". A name equal to the raw tag counts as unrecognised and falls back.
        val localized = locale.getDisplayName(locale).takeIf { it.isNotBlank() && it != tag }
        return localized?.replaceFirstChar { value -> value.titlecase(locale) }
            ?: fallback
    }

    internal fun trackLabel(format: Format, type: Int, index: Int): String {
        val language = format.language
        // Tracks without a label are numbered from 1. The label is passed as the fallback, so a
        // track with no language shows it.
        val label = format.label?.takeIf { it.isNotBlank() } ?: "Track ${index + 1}"
        val base = languageName(language, label)
        // Only audio gets a channel suffix, and only for 1, 2, 6 or 8 channels.
        val channels = if (type == C.TRACK_TYPE_AUDIO) {
            when (format.channelCount) {
                1 -> "Mono"
                2 -> "Stereo"
                6 -> "5.1"
                8 -> "7.1"
                else -> null
            }
        } else {
            null
        }
        // Joins the parts that are present, e.g. "English · 5.1 · Audio description".
        return listOfNotNull(
            base,
            channels,
            "Audio description".takeIf { (format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0 },
            "SDH".takeIf { (format.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0 }
        ).joinToString(" · ")
    }
}
