/*
 * Takes the result of preparing a DownloadHelper for one offline-licensed title and turns it into
 * a queued download. On success it collects the supported video heights allowed by the device and
 * the license, along with the distinct audio formats. It restores any earlier choice saved in
 * playlist preferences, then either shows a protected dialog or, in debuggable test runs, starts
 * straight away. Starting saves the choice as JSON, builds per-period track selections and sends
 * their stream keys to PlaylistDownloadService. Each way out shown releases the helper and calls
 * complete with whether a download was queued.
 */
package com.bradavio.drmx.samples.phone

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.bradavio.drmx.player.DrmXDiagnosticLog
import com.bradavio.drmx.player.DrmXDownloadSelection
import com.bradavio.drmx.player.DrmXOfflineLicenseInfo
import com.bradavio.drmx.player.DrmXPlayer
import com.bradavio.drmx.player.DrmXTrackSelection
import com.bradavio.drmx.player.WidevineCapabilities
import org.json.JSONObject
import java.io.IOException

/**
 * complete receives true only after the add request reached the download service; selection is the
 * base that each per-track selection is built from.
 */
class EnqueueDownloadCallback(
    private val activity: MainActivity,
    private val license: DrmXOfflineLicenseInfo,
    private val complete: (Boolean) -> Unit,
    private val selection:DefaultTrackSelector.Parameters
) : DownloadHelper.Callback {
    override fun onPrepared(helper: DownloadHelper, tracksInfoUpdated: Boolean) {
        // Only period 0 feeds the dialog's options, while the enqueue step walks every period.
        val tracks = helper.getTracks(/* periodIndex= */ 0)
        val maxHeight = WidevineCapabilities.maximumDownloadHeight(
            activity.capabilities.widevineSecurityLevel,
            license.maximumHeight,
            activity.capabilities.maximumHeight
        )
        // Supported video heights pass through DrmXTrackSelection.permitsHeight, then duplicates
        // are dropped and the rest sorted highest first, so two 720 tracks give a single 720p
        // entry.
        val heights = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.flatMap { group ->
            (0 until group.length).filter(group::isTrackSupported)
                .map { group.getTrackFormat(it).height }
        }.filter { DrmXTrackSelection.permitsHeight(it, maxHeight, license.allowedTrackTypes) }.distinct().sortedDescending()
        // Formats sharing both id and language collapse into the first one, so the spinner shows
        // each pair once.
        val audioTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            .flatMap { group ->
                (0 until group.length).filter(group::isTrackSupported).map { group.getTrackFormat(it) }
            }
            .distinctBy { it.id to it.language }
        val hasVideo = tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO }
        // Audio-only requires no video groups at all, so a title whose video heights were all
        // filtered out is rejected below rather than treated as audio.
        val audioOnly = !hasVideo && audioTracks.isNotEmpty() && license.allowedTrackTypes.contains("audio")

        if (heights.isEmpty() && !audioOnly) {
            activity.showStatus("No supported video quality is included in this offline license.")
            helper.release()
            activity.pendingDownloadHelper = null
            complete(false)
            return
        }
        // Defaults to the highest height, or 0 when there is none; enqueueSelectedTracks reads 0
        // as leave video out for periods without video groups.
        var selectedHeight = heights.firstOrNull() ?: 0
        var selectedAudio = 0
        val key = "download.${activity.playlistScope}.${license.contentId}"
        // Unparseable stored JSON yields null, and the defaults above are kept.
        val existing = runCatching { JSONObject(activity.playlistPreferences.getString(key, "{}")!!) }.getOrNull()
        // A stored height is reused only if it is still offered, so a lowered license cap falls
        // back to the highest allowed height.
        existing?.optInt("height")?.let { if (it in heights) selectedHeight = it }
        // A null language compares as an empty string because start stores an empty string for a
        // null language.
        audioTracks.indexOfFirst { it.id == existing?.optString("audioId") && (it.language ?: "") == existing?.optString("audioLanguage") }
            .takeIf { it >= 0 }?.let { selectedAudio = it }
        // Debuggable builds can pick the download height from an intent extra and skip the dialog.
        if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 &&
            activity.intent.hasExtra("drmx.testDownloadHeight")) {
            // Picks the highest height not above the extra, 1080 when it is absent. If all heights
            // exceed it, the lowest is used. With 1080, 720 and 480, an extra of 600 gives 480,
            // and so does 300. Without heights (audio only) it stays 0.
            selectedHeight = heights.firstOrNull {
                it <= activity.intent.getIntExtra("drmx.testDownloadHeight", 1080)
            } ?: heights.lastOrNull() ?: 0
            start(helper, audioTracks, selectedAudio, selectedHeight, key)
            return
        }
        val hintPadding = activity.dp(8)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(24), hintPadding, activity.dp(24), hintPadding)
        }
        // The spinner callbacks write the captured selectedHeight and selectedAudio vars that the
        // Download button later reads.
        if (audioOnly) content.addView(TextView(activity).apply { text = "Audio only" })
        else choice(
            content,
            activity,
            "Video quality",
            heights.map { "${it}p" },
            heights.indexOf(selectedHeight)
        ) { selectedHeight = heights[it] }
        if (audioTracks.isNotEmpty()) {
            choice(content, activity, "Audio", audioTracks.map {
                DrmXTrackSelection.languageName(it.language, it.label ?: "Default audio")
            }, selectedAudio) { selectedAudio = it }
        }
        content.addView(TextView(activity).apply { text = "Available subtitles are included. Downloads use device storage." })

        // The dismiss listener runs for Download, Cancel, back and outside taps alike, and this
        // flag separates Download from the rest.
        var accepted = false
        val title = activity.catalogItems.find { it.contentId == license.contentId }?.title?: "Video"
        val dialog = AlertDialog.Builder(activity).setTitle("Download · $title")
            .setView(content)
            .setPositiveButton("Download") { _, _ ->
                accepted = true
                start(helper, audioTracks, selectedAudio, selectedHeight, key)
            }
            .setNegativeButton("Cancel", null)
            .create()
        // Download has already handed the helper to start, so only the other dismissals release it
        // and report failure here.
        dialog.setOnDismissListener {
            if (accepted) return@setOnDismissListener
            helper.release()
            if (activity.pendingDownloadHelper === helper) activity.pendingDownloadHelper = null
            activity.showStatus("Download cancelled.")
            complete(false)
            activity.updateControls()
        }
        dialog.show()
        dialog.window?.let { DrmXPlayer.protectWindow(it) }
    }

    private fun start(helper: DownloadHelper, audioTracks: List<Format>,
                      selectedAudio: Int, selectedHeight: Int, key: String) {
        // Connectivity is checked after the choice is made, and going offline ends the attempt
        // without saving the choice.
        if (!activity.isConnected()) {
            helper.release(); activity.pendingDownloadHelper = null; complete(false)
            activity.showStatus("Connect to the internet to download videos.")
            return
        }
        // With no audio formats, index 0 gives null, which is stored as an empty id and language.
        val audio = audioTracks.getOrNull(selectedAudio)
        val metadata = JSONObject().put("height", selectedHeight)
            .put("audioId", audio?.id ?: "")
            .put("audioLanguage", audio?.language ?: "")
            .put("subtitles", "all-available")
        // commit writes synchronously before enqueueing, so a later dialog restores this choice
        // even if enqueueing fails.
        activity.playlistPreferences.edit().putString(key, metadata.toString()).commit()
        enqueueSelectedTracks(helper, selectedHeight, audio?.id, audio?.language, metadata.toString().toByteArray())
    }

    /**
     * Adds a label and a spinner to form, preselects selected and passes each chosen position to
     * changed.
     */
    private fun choice(
        form: LinearLayout, activity: MainActivity, label: String,
        options: List<String>, selected: Int, changed: (Int) -> Unit
    ) {
        form.addView(TextView(activity).apply { text = label })
        form.addView(Spinner(activity).apply {
            adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                options
            )
            setSelection(selected)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) = changed(position)
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        })
    }

    /**
     * Rebuilds the helper's selections for every period, then queues a request through
     * offlineManager with metadata as its data, releasing the helper in all cases.
     */
    private fun enqueueSelectedTracks(
        helper: DownloadHelper,
        selectedHeight:Int,
        selectedAudioId: String?,
        selectedAudioLanguage: String?,
        metadata: ByteArray
    ) {
        var enqueued = false
        try {
            for (period in 0 until helper.periodCount) {
                val periodTracks = helper.getTracks(period)
                // Video is skipped only for the audio-only case of height 0 with no video groups;
                // otherwise a missing match throws, and the catch below reports it.
                val selectedVideo = if (selectedHeight == 0 && periodTracks.groups.none {
                        it.type == C.TRACK_TYPE_VIDEO
                    }) null else DrmXDownloadSelection.video(
                    periodTracks,
                    activity.capabilities.widevineSecurityLevel,
                    license.maximumHeight,
                    license.allowedTrackTypes,
                    selectedHeight
                ) ?: throw IllegalArgumentException(
                    "No supported video track is included in this offline license."
                )
                // Clearing drops the helper's default selections, so only the overrides added
                // below produce stream keys.
                helper.clearTrackSelections(period)
                // Audio and text are disabled here so this selection contributes just the chosen
                // video track.
                selectedVideo?.let { video ->
                    helper.addTrackSelection(
                        period,
                        selection.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .setOverrideForType(video)
                            .build()
                    )
                }
                // Audio tracks must match both the chosen id and language, while every supported
                // text track is taken, matching the all-available subtitles noted in the metadata.
                helper.getTracks(period).groups.filter {
                    it.type == C.TRACK_TYPE_AUDIO || it.type == C.TRACK_TYPE_TEXT
                }.forEach { group ->
                    val tracks = (0 until group.length).filter { index ->
                        group.isTrackSupported(index) && (
                            group.type != C.TRACK_TYPE_AUDIO ||
                                group.getTrackFormat(index).let {
                                    it.id == selectedAudioId && it.language == selectedAudioLanguage
                                }
                            )
                    }
                    // Each track gets its own selection that enables only its own type and
                    // overrides to that single index.
                    tracks.forEach { index ->
                        helper.addTrackSelection(
                            period,
                            selection.buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                                .setTrackTypeDisabled(
                                    if (group.type == C.TRACK_TYPE_AUDIO) C.TRACK_TYPE_TEXT
                                    else C.TRACK_TYPE_AUDIO,
                                    true
                                )
                                .setTrackTypeDisabled(group.type, false)
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                                .build()
                        )
                    }
                }
            }
            // An empty data array is passed here because the metadata travels in the request built
            // by offlineManager instead.
            val request = helper.getDownloadRequest(license.offlineLicenseId, ByteArray(0))
            // require throws IllegalArgumentException, so an empty key list goes through the same
            // catch as other failures.
            require(request.streamKeys.isNotEmpty()) {
                "No downloadable DASH tracks matched the offline policy."
            }
            DownloadService.sendAddDownload(
                activity,
                PlaylistDownloadService::class.java,
                activity.offlineManager.createDownloadRequest(license.contentId, request.streamKeys, metadata),
                true
            )
            // Set only after sendAddDownload returns, so any exception leaves complete(false) in
            // finally.
            enqueued = true
            activity.downloadProgress.visibility = View.VISIBLE
            activity.downloadProgress.isIndeterminate = true
            activity.showStatus("Downloading encrypted DASH media · ${request.streamKeys.size} selected tracks")
            activity.refreshDownloadState()
        } catch (error: Exception) {
            // The keep-screen-on flag is cleared only on failure, leaving it unchanged while a
            // queued download runs.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity.recordFailure("android.download.prepare.failed", error, license.contentId)
            activity.showStatus(DrmXDiagnosticLog.userMessage(error))
            activity.updateControls()
        } finally {
            // Runs after both success and failure; the identity check leaves alone a pending
            // helper that a newer request installed.
            helper.release()
            if (activity.pendingDownloadHelper === helper) activity.pendingDownloadHelper = null
            activity.updateControls(); complete(enqueued)
        }
    }

    /**
     * Preparation failed, so the helper is released and the failure is recorded and shown the same
     * way as an enqueue failure.
     */
    override fun onPrepareError(helper: DownloadHelper, error: IOException) {
        helper.release()
        if (activity.pendingDownloadHelper === helper) activity.pendingDownloadHelper = null
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.recordFailure("android.download.prepare.failed", error, license.contentId)
        activity.showStatus(DrmXDiagnosticLog.userMessage(error))
        activity.updateControls(); complete(false)
    }
}
