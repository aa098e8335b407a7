/*
 * Chooses the video track to download and the playlist items playable offline. video caps height
 * through WidevineCapabilities and DrmXTrackSelection, then picks the best remaining track;
 * offlinePlaylist filters items by content type and download state.
 */
package com.bradavio.drmx.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

object DrmXDownloadSelection {
    @JvmStatic
    fun video(
        tracks: Tracks,
        securityLevel: String?,
        licensedHeight: Int,
        allowedTrackTypes: List<String>,
        deviceHeight: Int = 4320,
    ): TrackSelectionOverride? {
        val ceiling = WidevineCapabilities.maximumDownloadHeight(
            securityLevel,
            licensedHeight,
            deviceHeight,
        )
        // Keeps supported video tracks within the ceiling and picks the tallest, using bitrate to
        // break ties: two 1080p tracks at 5 and 8 Mbps give the 8 Mbps one. When no track matches,
        // the result is null.
        return tracks.groups.asSequence()
            .filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group -> (0 until group.length).asSequence().map { group to it } }
            .filter { (group, index) ->
                group.isTrackSupported(index) &&
                    DrmXTrackSelection.permitsHeight(
                        group.getTrackFormat(index).height,
                        ceiling,
                        allowedTrackTypes,
                    )
            }
            .maxWithOrNull(compareBy<Pair<Tracks.Group, Int>>({ it.first.getTrackFormat(it.second).height },
                { it.first.getTrackFormat(it.second).bitrate }))
            ?.let { (group, index) -> TrackSelectionOverride(group.mediaTrackGroup, index) }
    }

    /**
     * Keeps only vod items that are already downloaded, in their catalog order.
     */
    @JvmStatic
    fun offlinePlaylist(
        items: List<DrmXPlaylistItem>,
        downloadedContentIds: Set<String>,
    ): List<DrmXPlaylistItem> =
        items.filter { it.contentType == "vod" && it.contentId in downloadedContentIds }
}
