/*
 * Checks the pure track rules under Robolectric so that media3 Format and Android DisplayMetrics
 * work: licence tiers and height ceilings, Widevine security-level caps, the offline download
 * track choice, readable track labels and the capability reports sent for each platform. Most
 * tests are tables of inputs and expected outputs. One test switches the stub device to L3 through
 * a system property and clears it afterwards.
 */
package com.bradavio.drmx.player

import android.util.DisplayMetrics
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Height ceilings, licence tiers, download choice, track labels and the platform capabilities. */
@RunWith(RobolectricTestRunner::class)
class TrackRulesTest {
    /**
     * Only the height and average bitrate are set, which is all the download choice ranks on.
     */
    private fun video(height: Int, bitrate: Int) =
        Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(height).setAverageBitrate(bitrate).build()

    @Test
    fun licenceTiersAndCeilingsDecideWhichHeightsPlay() {
        val s = DrmXTrackSelection
        // Height 0 is never permitted and a height above the ceiling is refused (1081 > 1080); an
        // empty tier list adds no limit of its own.
        assertFalse(s.permitsHeight(0, 4320, emptyList()))
        assertFalse(s.permitsHeight(1081, 1080, emptyList()))
        assertTrue(s.permitsHeight(1080, 1080, emptyList()))
        // A tier is a band, not just a top: video_full_hd admits 720 but refuses 480. Tier names
        // match with or without the "video_" prefix and in any letter case, e.g. "Video_SD" admits
        // 576 while "SD" refuses 577.
        assertTrue(s.permitsHeight(720, 1080, listOf("video_full_hd")))
        assertFalse(s.permitsHeight(480, 1080, listOf("video_full_hd")))
        assertTrue(s.permitsHeight(576, 4320, listOf("Video_SD")))
        assertFalse(s.permitsHeight(577, 4320, listOf("SD")))
        assertTrue(s.permitsHeight(2160, 4320, listOf("UHD1")))
        assertFalse(s.permitsHeight(2161, 4320, listOf("UHD1")))
        assertTrue(s.permitsHeight(4320, 4320, listOf("uhd2")))
        assertTrue(s.permitsHeight(4320, 4320, listOf("all_video")))

        // The tallest height not above the cap is preferred (900 gives 720); a null cap gives
        // null, and so does a list where nothing positive fits, as 0 is ignored and 1080 exceeds
        // 720.
        assertEquals(720, s.preferredHeight(listOf(480, 720, 1080), 900))
        assertNull(s.preferredHeight(listOf(480, 720), null))
        assertNull(s.preferredHeight(listOf(0, 1080), 720))

        val w = WidevineCapabilities
        // On "android" the mobile cap limits a licensed 2160 to 1080 but leaves a lower 720 alone;
        // "android-tv" ignores the mobile cap, and without one 2160 stays.
        assertEquals(1080, w.customerMaximumHeight("android", 2160, 1080))
        assertEquals(720, w.customerMaximumHeight("android", 720, 1080))
        assertEquals(2160, w.customerMaximumHeight("android-tv", 2160, 1080))
        assertEquals(2160, w.customerMaximumHeight("android", 2160))
        // A maximum of 143 or 4321, or a mobile cap of 100, is rejected with
        // IllegalArgumentException.
        listOf(143 to null, 4321 to null, 1080 to 100).forEach { (max, mobile) ->
            assertThrows(IllegalArgumentException::class.java) { w.customerMaximumHeight("android", max, mobile) }
        }
        // The security level is trimmed and case-insensitive: " l1 " keeps 2160, while L3 or a
        // null level caps at 576, and a lower ceiling such as 480 stays.
        assertEquals(2160, w.maximumPlaybackHeight(" l1 ", 2160))
        assertEquals(576, w.maximumPlaybackHeight("L3", 1080))
        assertEquals(576, w.maximumPlaybackHeight(null, 2160))
        assertEquals(480, w.maximumPlaybackHeight("L3", 480))
        // The download height follows the same security cap and also applies the mobile cap: L1
        // with 2160 and 1080 gives 1080, and L2 gives 576.
        assertEquals(1080, w.maximumDownloadHeight("L1", 2160, 1080))
        assertEquals(576, w.maximumDownloadHeight("L2", 1080))
        // A known provisioning model is kept, null becomes "unknown" and an unrecognised one
        // becomes "other".
        assertEquals(listOf("BootCertificateChain", "unknown", "other"),
            listOf("BootCertificateChain", null, "Keybox").map(w::normalizeProvisioningModel))
    }

    @Test
    fun downloadTakesTheTallestPermittedSupportedTrackThenTheHighestBitrate() {
        // The 1080 track is marked unsupported for DRM, so it can never be chosen; the two 720
        // tracks differ only in bitrate.
        val group = Tracks.Group(
            TrackGroup(video(480, 1), video(720, 2), video(720, 3), video(1080, 5)),
            true,
            intArrayOf(C.FORMAT_HANDLED, C.FORMAT_HANDLED, C.FORMAT_HANDLED, C.FORMAT_UNSUPPORTED_DRM),
            BooleanArray(4),
        )
        // The audio group is placed first, so the selection has to find the video group rather
        // than take group 0.
        val audio = Tracks.Group(
            TrackGroup(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build()),
            false, intArrayOf(C.FORMAT_HANDLED), BooleanArray(1),
        )
        val tracks = Tracks(listOf(audio, group))
        fun pick(level: String?, licensed: Int, allowed: List<String> = emptyList(), device: Int = 4320) =
            DrmXDownloadSelection.video(tracks, level, licensed, allowed, device)?.trackIndices

        // L1 with 2160: the 1080 track is unsupported, so the choice falls to 720, and bitrate 3
        // beats 2, giving index 2. L3 (576), a device cap of 600 or a licence of 719 each leave
        // only 480 (index 0). The HD tier admits 720, while UHD1 admits none of the supported
        // tracks, giving null.
        assertEquals(listOf(2), pick("L1", 2160))
        assertEquals(listOf(0), pick("L3", 2160))
        assertEquals(listOf(0), pick("L1", 2160, device = 600))
        assertEquals(listOf(0), pick("L1", 719))
        assertEquals(listOf(2), pick("L1", 2160, listOf("HD")))
        assertNull(pick("L1", 2160, listOf("UHD1")))
        // Without the device argument the result still names the video group's own TrackGroup.
        assertEquals(group.mediaTrackGroup, DrmXDownloadSelection.video(tracks, "L1", 720, emptyList())?.mediaTrackGroup)
    }

    @Test
    fun trackLabelsNameLanguagesChannelsAndRoles() {
        val s = DrmXTrackSelection
        // An undetermined code gives the caller's fallback, a blank one gives "Unknown language"
        // and an unknown code such as "qqq" gives the fallback. Script and region pick the Chinese
        // form, either simplified or traditional, with "zho" giving the generic name; other
        // languages use their own name, as "fr" gives Français.
        assertEquals("Fallback", s.languageName(C.LANGUAGE_UNDETERMINED, "Fallback"))
        assertEquals("Unknown language", s.languageName(" "))
        assertEquals("简体中文", s.languageName("zh_Hans_CN"))
        assertEquals("繁體中文", s.languageName("zh-TW"))
        assertEquals("中文", s.languageName("zho"))
        assertEquals("Français", s.languageName("fr"))
        assertEquals("Fallback", s.languageName("qqq", "Fallback"))

        // The label joins language, channel layout (6 channels become 5.1) and role with " · ".
        val audio = Format.Builder().setLanguage("en").setChannelCount(6)
            .setRoleFlags(C.ROLE_FLAG_DESCRIBES_VIDEO).build()
        assertEquals("English · 5.1 · Audio description", s.trackLabel(audio, C.TRACK_TYPE_AUDIO, 0))
        // Without a language, a text track is named by its 1-based position (index 2 gives "Track
        // 3"); its channel count is not shown, and the music-and-sound role reads as SDH.
        val text = Format.Builder().setChannelCount(2).setRoleFlags(C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND).build()
        assertEquals("Track 3 · SDH", s.trackLabel(text, C.TRACK_TYPE_TEXT, 2))
        // A format's own label replaces the built label entirely.
        assertEquals("Director", s.trackLabel(Format.Builder().setLabel("Director").build(), C.TRACK_TYPE_AUDIO, 0))
    }

    @Test
    fun capabilitiesFollowTheSecurityLevelAndPlatform() {
        val metrics = DisplayMetrics()
        // The stub device defaults to L1, so playback capabilities report a secure decoder and the
        // 1080 mobile cap on "android". No persistent state is reported, and the JSON lists
        // "offline" but has no watermarkVersion key.
        val l1 = WidevineCapabilities.playbackCapabilities("android", metrics, "2.0", 2160, 1080)
        assertEquals(listOf("widevine"), l1.drmSystems)
        assertEquals(1080, l1.maximumHeight)
        assertTrue(l1.secureDecoder == true)
        assertFalse(l1.persistentState)
        val json = l1.toJson()
        assertTrue(json.getJSONArray("features").toString().contains("\"offline\""))
        assertFalse(json.has("watermarkVersion"))

        // The property switches the stub device to L3; the finally block clears it so later tests
        // see the default level.
        System.setProperty("drmx.stub.securityLevel", "L3")
        try {
            // At L3 even android-tv is capped at 576 and the secure decoder is false. Persistent
            // state is reported, the application version is null and the "offline" feature is
            // dropped.
            val l3 = WidevineCapabilities.offlinePlaybackCapabilities("android-tv", metrics, maximumHeight = 2160)
            assertEquals(576, l3.maximumHeight)
            assertTrue(l3.secureDecoder == false)
            assertTrue(l3.persistentState)
            assertTrue(l3.toJson().isNull("applicationVersion"))
            assertFalse(l3.toJson().getJSONArray("features").toString().contains("offline"))
        } finally {
            System.clearProperty("drmx.stub.securityLevel")
        }
        assertThrows(IllegalArgumentException::class.java) {
            WidevineCapabilities.playbackCapabilities("android", metrics, maximumHeight = 100)
        }

        // The default platform lists "offline" last and "fire-tv" omits it, while an unknown
        // platform such as "ios" is rejected.
        assertEquals("offline", DrmXPlayerContract.capabilities().features.last())
        assertFalse("offline" in DrmXPlayerContract.capabilities("fire-tv").features)
        assertThrows(IllegalArgumentException::class.java) { DrmXPlayerContract.capabilities("ios") }
    }
}
