package com.bradavio.drmx.samples.phone

import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** S1: the sample opens protected, with the demo playlist, the status line and the download controls. */
class SampleStartTest : SampleJobTest() {
    @Test
    fun opensProtectedWithThePlaylistStatusAndDownloadControls() {
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(DemoConfiguration.playlist.map { it.contentId }, activity.player.items.map { it.contentId })
        assertEquals(DemoConfiguration.contentId, selected())
        labelled("7 videos")
        DemoConfiguration.playlist.forEach { described("Play ${it.title}") }
        assertEquals("Sign in, then play or download a video.", activity.status.text)
        listOf("Sign in", "Copy log", "Downloaded videos", "Download", "Prepare offline licenses").forEach { labelled(it) }
        assertEquals(View.GONE, activity.downloadProgress.visibility)
        // Nothing is downloaded yet, so Delete and Renew stay hidden.
        assertTrue(shown("Delete download").isEmpty() && shown("Renew offline license").isEmpty())
    }
}
