/*
 * Builds a screen that puts a mode label above a body holding a video column (player, download
 * controls, status) and the playlist panel, and forwards the switch and button actions to the
 * attached owner. The owner sends state back by calling render, which reads its offline mode,
 * selected item and offline store to set each control's text, visibility and enabled state. A
 * layout listener switches the body between a side-by-side and a stacked arrangement and sizes the
 * player. On a television every control except the player is hidden and the player goes full
 * screen. Nothing acts until owner is set.
 */
package com.bradavio.drmx.player

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

class DrmXUniversalPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Set by the owning player; while it is null, taps do nothing and render returns without
     * changing anything.
     */
    internal var owner: DrmXUniversalPlayer? = null
    val playerView = DrmXPlayerView(context)
    val playlistPanel = DrmXPlaylistPanel(context)
    private val mode = TextView(context)
    private val downloaded = Switch(context).apply { text = "Downloaded videos"; contentDescription = text }
    private val download = Button(context).apply { text = "Download" }
    private val delete = Button(context).apply { text = "Delete download" }
    private val renew = Button(context).apply { text = "Renew offline license"; isAllCaps = false }
    private val prepareOffline = Button(context).apply { text = "Prepare offline licenses"; isAllCaps = false }
    private val status = TextView(context)
    private val downloads = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val body = LinearLayout(context)
    private val videoColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * True while render sets the switch's checked state, so the change listener does not send that
     * programmatic change back to the owner as a user toggle.
     */
    private var rendering = false
    /**
     * Arrangement applied last: null before the first layout, then whether the body is side by
     * side; layout params are replaced only when this flips.
     */
    private var wide: Boolean? = null
    /**
     * Read once at construction from the UI mode type.
     */
    private val television =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    init {
        orientation = VERTICAL
        // 12 dp in pixels; at density 2.0 this is 24 px.
        val pad = (12f * resources.displayMetrics.density).toInt()
        mode.setPadding(pad, pad, pad, pad)
        status.setPadding(pad, pad, pad, pad)
        addView(mode, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        videoColumn.addView(
            playerView,
            LayoutParams(LayoutParams.MATCH_PARENT, (220f * resources.displayMetrics.density).toInt()),
        )
        downloads.addView(downloaded)
        // Download and Delete share an unnamed horizontal row inside the vertical downloads
        // column.
        LinearLayout(context).apply { addView(download); addView(delete) }.also(downloads::addView)
        downloads.addView(renew, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        downloads.addView(prepareOffline, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        videoColumn.addView(downloads, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        videoColumn.addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        body.addView(videoColumn)
        body.addView(playlistPanel)
        // Height 0 with weight 1 gives the body all height left below the mode label.
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        downloaded.setOnCheckedChangeListener { _, checked -> if (!rendering) owner?.setOfflineMode(checked) }
        download.setOnClickListener { owner?.downloadCurrent() }
        renew.setOnClickListener { owner?.renewDownload() }
        prepareOffline.setOnClickListener { owner?.prepareForOffline() }
        delete.setOnClickListener {
            // The item is captured at tap time, so confirming deletes that item even if the
            // selection changes while the dialog is open.
            owner?.selectedItem?.let { item ->
                AlertDialog.Builder(context)
                    .setTitle("Delete download?")
                    .setMessage("Remove ${item.title} from this device?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete download") { _, _ -> owner?.removeDownload(item) }
                    .show()
            }
        }
        // Runs on every layout. Orientation and weights change only when landscape flips (on a
        // television they are set once, on the first layout), but the player height is recomputed
        // each time.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (television) {
                // wide is never reset here, so the player and its column are set to fill the body
                // once only.
                if (wide == null) {
                    wide = true
                    body.orientation = VERTICAL
                    videoColumn.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    playerView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                }
                return@addOnLayoutChangeListener
            }
            val usableWidth = width - paddingLeft - paddingRight
            val usableHeight = height - paddingTop - paddingBottom
            // Equal width and height counts as portrait.
            val landscape = usableWidth > usableHeight
            if (wide != landscape) {
                wide = landscape
                // Landscape splits the width 65/35 between video and playlist; portrait stacks
                // them and the playlist takes the remaining height through weight 1.
                body.orientation = if (landscape) HORIZONTAL else VERTICAL
                videoColumn.layoutParams =
                    if (landscape) LayoutParams(0, LayoutParams.MATCH_PARENT, .65f) else LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                playlistPanel.layoutParams =
                    if (landscape) LayoutParams(0, LayoutParams.MATCH_PARENT, .35f) else LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            }
            // 16:9 video height, limited to the space left under the status and download controls.
            val desired = (videoColumn.width * 9 / 16)
                .coerceAtLeast((120f * resources.displayMetrics.density).toInt())
            // Example: body 800 px, status 60 px and visible downloads 200 px leave 540 px; hidden
            // downloads subtract nothing. The floor of 1 keeps the height positive when the
            // controls fill the body.
            val available =
                (
                    body.height - status.measuredHeight -
                        if (downloads.visibility == VISIBLE) downloads.measuredHeight else 0
                    ).coerceAtLeast(1)
            // Example: a 1080 px column wants 607 px (integer math); with 540 px available the
            // player gets 540. The cap is applied after the 120 dp floor, so the player can end up
            // shorter than 120 dp.
            val capped = desired.coerceAtMost(available)
            // Assigning layoutParams requests another layout, which runs this listener again; the
            // comparison stops that loop once the height is settled.
            if (playerView.layoutParams.height != capped) {
                playerView.layoutParams =
                    playerView.layoutParams.apply { height = capped }
            }
        }
    }

    /**
     * The owner calls this whenever its state changes; message becomes the status line.
     */
    internal fun render(configuration: DrmXPlayerConfiguration, message: String) {
        val owner = owner ?: return
        rendering = true
        if (television) {
            mode.visibility = GONE
            status.visibility = GONE
            downloads.visibility = GONE
            playlistPanel.visibility = GONE
            playerView.setFullScreen(true)
        }
        val ui = playerView.uiConfiguration
        mode.text = ui.label(if (owner.offlineMode) "Offline Mode" else "Online Mode")
        downloaded.text = ui.label("Downloaded videos")
        delete.text = ui.label("Delete download")
        // Set while rendering is true so the switch listener ignores it.
        downloaded.isChecked = owner.offlineMode
        downloaded.visibility = if (ui.showsControl("downloadedOnly")) VISIBLE else GONE
        download.visibility = if (ui.showsControl("download")) VISIBLE else GONE
        val offline = owner.offline
        // The download column needs both the configuration flag and an offline store.
        downloads.visibility =
            if (configuration.downloadControlsVisible &&
                offline != null
            ) {
                VISIBLE
            } else {
                GONE
            }
        val selected = owner.selectedItem
        // Downloading is offered only while online and only for a selected item whose contentType
        // is "vod"; the busy check further down narrows this again.
        download.isEnabled = selected != null && !owner.offlineMode && selected.contentType == "vod"
        // Delete and renew are shown only when the selected item is already stored on the device.
        val downloadedItem =
            selected != null && offline != null && offline.isDownloaded(selected.contentId)
        delete.visibility = if (downloadedItem && ui.showsControl("deleteDownload")) VISIBLE else GONE
        renew.text = ui.label("Renew offline license")
        prepareOffline.text = ui.label("Prepare offline licenses")
        // Renew and prepare both need a store that also implements DrmXOfflineRenewalDelegate;
        // prepare does not need a downloaded selection.
        val renewalAvailable = offline is DrmXOfflineRenewalDelegate
        renew.visibility = if (downloadedItem && ui.showsControl("renewOfflineLicense") &&
            renewalAvailable) VISIBLE else GONE
        prepareOffline.visibility = if (ui.showsControl("prepareOfflineLicenses") &&
            renewalAvailable) VISIBLE else GONE
        // While an offline operation runs, every offline control is disabled so that a second one
        // cannot start.
        renew.isEnabled = !owner.offlineOperation
        prepareOffline.isEnabled = !owner.offlineOperation
        downloaded.isEnabled = !owner.offlineOperation
        download.isEnabled = download.isEnabled && !owner.offlineOperation
        delete.isEnabled = !owner.offlineOperation
        // Shows the store's state for the selected item, or the Download label when nothing is
        // selected, there is no store or the state is null.
        download.text =
            selected?.let { offline?.state(it.contentId) }
                ?: ui.label("Download")
        status.text = message
        // Rendered first: the panel takes its visibility from playlistVisible, which on television
        // the line below overrides.
        playlistPanel.render(playerView)
        playlistPanel.visibility =
            if (!television && playerView.uiConfiguration.playlistVisible) VISIBLE else GONE
        if (television) {
            mode.visibility = GONE
            status.visibility = GONE
            downloads.visibility = GONE
        }
        // Theme colours are reapplied on each render, so a changed UI configuration takes effect
        // on the next render call.
        setBackgroundColor(playerView.uiConfiguration.theme.background)
        listOf(mode, downloaded, status).forEach {
            it.setTextColor(playerView.uiConfiguration.theme.text)
        }
        rendering = false
    }
}
