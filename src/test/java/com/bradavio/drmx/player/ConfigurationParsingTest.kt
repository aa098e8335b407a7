/*
 * Feeds hand-written JSON and direct constructor calls into the parsers and validated
 * configuration types. It checks both the values they accept and the inputs they refuse. Most
 * tests build one valid document, then apply a list of single-field mutations to fresh copies and
 * expect each to fail. Parsers differ in how they refuse: advertising and thumbnail parsing drop
 * bad input by returning null or skipping entries, while others throw.
 */
package com.bradavio.drmx.player

import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Parsing of server-supplied configuration: ads, captions, remote experience, watermark, presentation. */
@RunWith(RobolectricTestRunner::class)
class ConfigurationParsingTest {
    private fun json(text: String) = JSONObject(text)

    /**
     * Accepts any Exception type, unlike assertThrows below, which pins IllegalArgumentException.
     * The fail call sits after the try, so it is reached only when the block completes normally.
     */
    private fun assertFails(label: String, block: () -> Unit) {
        try {
            block()
        } catch (expected: Exception) {
            return
        }
        fail("accepted: $label")
    }

    @Test
    fun advertisingParseReturnsNullForAnythingTheConstructorWouldReject() {
        // Builds an enabled tag document. JSONObject.quote escapes the URL so that odd characters
        // reach the parser intact, and extra appends raw fields after the tag.
        fun ad(type: String = "vast", url: String = "https://ads.example/tag?p=1", extra: String = "") =
            DrmXAdvertisingConfiguration.parse(
                json("""{"enabled":true,"tag":{"type":"$type","url":${JSONObject.quote(url)}}$extra}"""),
            )
        // Without a frequency field the configuration defaults to "every-video".
        assertEquals(DrmXAdvertisingConfiguration("vast", "https://ads.example/tag?p=1", "every-video"), ad())
        assertEquals("once-per-opening", ad("vmap", extra = ""","frequency":"once-per-opening"""")?.frequency)
        assertNull(DrmXAdvertisingConfiguration.parse(null))
        // A disabled block and a missing tag both yield null rather than an error.
        assertNull(DrmXAdvertisingConfiguration.parse(json("""{"enabled":false,"tag":{"type":"vast","url":"https://a.example/t"}}""")))
        assertNull(DrmXAdvertisingConfiguration.parse(json("""{"enabled":true}""")))
        // Each of these yields null. They are a vpaid type, plain http, user info, a fragment, a
        // space, a backslash, an empty host, a path over 4100 characters, a bare percent sign and
        // an unknown frequency.
        listOf(
            ad(type = "vpaid"), ad(url = "http://ads.example/tag"), ad(url = "https://user@ads.example/tag"),
            ad(url = "https://ads.example/tag#x"), ad(url = "https://ads.example/a b"), ad(url = "https://ads.example/a\\b"),
            ad(url = "https:///tag"), ad(url = "https://ads.example/" + "a".repeat(4100)), ad(url = "https://ads.example/%"),
            ad(extra = ""","frequency":"hourly""""),
        ).forEach { assertNull(it) }
        // The constructor throws on the same kind of input that parse turns into null.
        assertThrows(IllegalArgumentException::class.java) { DrmXAdvertisingConfiguration("vast", "http://ads.example/t") }
    }

    @Test
    fun captionStyleAcceptsOnlyListedStepsAndOpaqueColors() {
        // An empty object gives exactly the default style.
        assertEquals(DrmXCaptionStyle(), DrmXCaptionStyle.fromJson(JSONObject()))
        // A whole-valued double such as 125.0 counts as a listed step. Six-digit hex gets full
        // alpha, so "#FF0000" becomes 0xFFFF0000.
        val style = DrmXCaptionStyle.fromJson(
            json("""{"fontFamily":"serif","fontScale":125.0,"fontColor":"#FF0000","windowOpacity":50,"edgeStyle":"none"}"""),
        )
        assertEquals(DrmXCaptionStyle(fontFamily = "serif", fontScale = 125, fontColor = 0xFFFF0000.toInt(),
            windowOpacity = 50, edgeStyle = "none"), style)
        // Each must throw. They include the key fontSize, the unlisted step 110, a fractional or
        // string scale, a colour with its own alpha, a named colour, an unknown edge style or font
        // family, and fontOpacity 0 or backgroundOpacity 10.
        listOf(
            """{"fontSize":100}""", """{"fontScale":110}""", """{"fontScale":100.5}""", """{"fontScale":"100"}""",
            """{"fontColor":"#80FF0000"}""", """{"backgroundColor":"black"}""", """{"edgeStyle":"glow"}""",
            """{"fontFamily":"cursive"}""", """{"fontOpacity":0}""", """{"backgroundOpacity":10}""",
        ).forEach { assertFails(it) { DrmXCaptionStyle.fromJson(json(it)) } }
    }

    @Test
    fun remoteExperienceAppliesFeaturesAllowlistAndPlaybackDefaults() {
        val response = json(
            """{"contractVersion":1,
              "features":{"playlist":{"state":"ineligible"},"captions":{"state":"disabled"},"audio":{}},
              "appUiOverrideAllowlist":["theme"],
              "configuration":{
                "ui":{"style":"universal","theme":"graphite","colors":{"accent":"#112233","text":""},
                  "allowReordering":false,"hiddenControls":["mute"],"seekStepSeconds":15,
                  "labelOverrides":{"Next":"Suivant"},"captionStyle":{"fontScale":150}},
                "playback":{"autoplay":true,"repeat":"all","qualityHeight":720,"audioLanguage":null}}}""",
        )
        // The app override asks for both theme and style, but the allowlist names only theme. The
        // server's universal style therefore stays, while the light theme is used with the
        // server's accent. The empty text colour leaves the theme's text unchanged.
        val resolved = DrmXRemoteExperience.resolve(response, json("""{"theme":"light","style":"youtube"}"""))
        val ui = resolved.ui
        assertEquals(DrmXPlayerStyle.Universal, ui.style)
        assertEquals(DrmXPlayerTheme.light.copy(accent = 0xFF112233.toInt()), ui.theme)
        // A playlist feature in the "ineligible" state turns off the playlist, navigation and
        // shuffle, and the UI block itself turns off reordering.
        assertEquals(listOf(false, false, false, false), listOf(ui.playlistVisible, ui.navigationVisible, ui.allowShuffle, ui.allowReordering))
        assertTrue(ui.controlsVisible)
        // The disabled captions feature hides its menu item, while the empty audio feature hides
        // nothing.
        assertEquals(setOf("captions"), ui.hiddenMenuItems)
        assertEquals(setOf("mute"), ui.hiddenControls)
        assertEquals(15, ui.seekStepSeconds)
        assertEquals("Suivant", ui.label("Next"))
        assertEquals(150, ui.captionStyle?.fontScale)
        assertEquals(DrmXPlaybackDefaults(autoplay = true, repeat = "all", audioLanguage = null, qualityHeight = 720), resolved.playback)
        // Resolving reads the response without rewriting it.
        assertEquals("graphite", response.getJSONObject("configuration").getJSONObject("ui").getString("theme"))

        // With no allowlist field, the app's style override is applied.
        response.remove("appUiOverrideAllowlist")
        assertEquals(DrmXPlayerStyle.YouTube, DrmXRemoteExperience.resolve(response, json("""{"style":"youtube"}""")).ui.style)
        // An empty allowlist applies no overrides, so the server's graphite theme is used.
        response.put("appUiOverrideAllowlist", JSONArray())
        assertEquals(DrmXPlayerTheme.graphite.copy(accent = 0xFF112233.toInt()),
            DrmXRemoteExperience.resolve(response, json("""{"theme":"light"}""")).ui.theme)

        // Each mutation runs on a fresh copy of the valid response, so exactly one field is wrong
        // per case. The bad fields are contract 2, no configuration, an unknown theme or style, a
        // translucent accent, 33 hidden controls, a string boolean, a zero seek step and an
        // unknown repeat mode.
        val ok = response.toString()
        listOf<(JSONObject) -> Unit>(
            { it.put("contractVersion", 2) },
            { it.remove("configuration") },
            { it.ui().put("theme", "neon") },
            { it.ui().put("style", "netflix") },
            { it.ui().getJSONObject("colors").put("accent", "#80FF0000") },
            { it.ui().put("hiddenControls", JSONArray(List(33) { "c$it" })) },
            { it.ui().put("playlistVisible", "yes") },
            { it.ui().put("seekStepSeconds", 0) },
            { it.getJSONObject("configuration").getJSONObject("playback").put("repeat", "twice") },
        ).forEachIndexed { index, change ->
            assertFails("change $index") { DrmXRemoteExperience.resolve(json(ok).also(change)) }
        }
    }

    private fun JSONObject.ui() = getJSONObject("configuration").getJSONObject("ui")

    @Test
    fun watermarkParseRejectsEveryOutOfRangeField() {
        val good = """{"version":1,"text":"viewer@example\nid 42","layers":[{"type":"diagonal","fontSize":18,
            "color":"#FFFFFF","opacity":0.35,"intervalSeconds":10,"speed":"fast","rows":2,"columns":3,"angle":-30,
            "randomAngle":false}]}"""
        // Numbers come back as the layer's typed fields, such as an 18f font size and opacity
        // 0.35f.
        val mark = DrmXWatermark.parse(json(good))!!
        assertEquals(DrmXWatermarkLayer("diagonal", 18f, 0xFFFFFFFF.toInt(), 0.35f, 10.0, 9.0, 2, 3, -30f, false), mark.layers.single())
        // The parsed watermark's toString leaves out the viewer text.
        assertFalse(mark.toString().contains("viewer"))
        // Kotlin null and JSONObject.NULL both mean no watermark, while a plain string throws.
        assertNull(DrmXWatermark.parse(null))
        assertNull(DrmXWatermark.parse(JSONObject.NULL))
        assertFails("string") { DrmXWatermark.parse("text") }

        fun layer(o: JSONObject) = o.getJSONArray("layers").getJSONObject(0)
        // Each must throw IllegalArgumentException. The cases are version 2, blank or four-line
        // text, a U+202E character and 257 accented characters. They also cover no layers, a
        // second layer of the same type, an unknown type, three-digit colour or unknown speed, a
        // string boolean, font size 12.5 or 11, opacity 0.04, angle 76, seven rows and a missing
        // interval.
        listOf<(JSONObject) -> Unit>(
            { it.put("version", 2) }, { it.put("text", " ") }, { it.put("text", "a\nb\nc\nd") },
            { it.put("text", "a\u202eb") }, { it.put("text", "é".repeat(257)) }, { it.put("layers", JSONArray()) },
            { it.getJSONArray("layers").put(JSONObject(layer(it).toString())) },
            { layer(it).put("type", "spiral") }, { layer(it).put("color", "#FFF") }, { layer(it).put("speed", "warp") },
            { layer(it).put("randomAngle", "true") }, { layer(it).put("fontSize", 12.5) }, { layer(it).put("fontSize", 11) },
            { layer(it).put("opacity", 0.04) }, { layer(it).put("angle", 76) }, { layer(it).put("rows", 7) },
            { layer(it).remove("intervalSeconds") },
        ).forEachIndexed { index, change ->
            assertThrows("change $index", IllegalArgumentException::class.java) { DrmXWatermark.parse(json(good).also(change)) }
        }
        // Three layers of distinct types are accepted, whereas the duplicate-type case above
        // fails.
        val three = json(good).apply {
            val base = layer(this).toString()
            listOf("random-static", "full-screen").forEach { getJSONArray("layers").put(json(base).put("type", it)) }
        }
        assertEquals(3, DrmXWatermark.parse(three)!!.layers.size)
    }

    @Test
    fun presentationKeepsOnlyOrderedSafeThumbnails() {
        val url = "https://img.example/t.jpg"
        // Seconds become milliseconds. Only 0–5 and 5–10 survive: 4–8 overlaps the kept 0–5, and
        // 12–11 ends before it starts. The negative start, the end past seven days, and the http
        // cue are dropped too.
        val cues = listOf(0 to 5, 4 to 8, 5 to 10, 12 to 11, -1 to 2, 12 to 7 * 86_400 + 1)
            .map { (start, end) -> JSONObject().put("start", start).put("end", end).put("url", url) } +
            JSONObject().put("start", 20).put("end", 21).put("url", "http://img.example/t.jpg")
        val presentation = DrmXPresentation.fromJson(
            JSONObject().put("poster", "https://user@img.example/p.jpg").put("posterUrl", "https://img.example/p.jpg")
                .put("thumbnails", JSONArray(cues)),
        )
        // The "poster" value carries user info and is not used; the valid "posterUrl" value is.
        assertEquals("https://img.example/p.jpg", presentation.poster)
        assertEquals(listOf(DrmXThumbnailCue(0, 5_000, url), DrmXThumbnailCue(5_000, 10_000, url)), presentation.thumbnails)
        // A cue covers its start inclusively and its end exclusively, so 5 000 belongs to the
        // second cue and 10 000 to none.
        assertEquals(0L, presentation.thumbnailAt(4_999)?.startMs)
        assertEquals(5_000L, presentation.thumbnailAt(5_000)?.startMs)
        assertNull(presentation.thumbnailAt(10_000))
        assertEquals(presentation, DrmXPresentation.fromJson(presentation.toJson()))
        val tooMany = JSONArray((0 until 5_001).map { JSONObject().put("start", it).put("end", it + 1).put("url", url) })
        // With 5 001 cues the whole list is discarded, not truncated.
        assertTrue(DrmXPresentation.fromJson(JSONObject().put("thumbnails", tooMany)).thumbnails.isEmpty())

        val previous = DrmXPresentation("https://img.example/old.jpg", presentation.thumbnails)
        // An empty presentation takes both poster and thumbnails from the previous one, while its
        // own non-empty thumbnails win.
        assertEquals(previous, DrmXPresentation().fillingMissingFrom(previous))
        val own = DrmXPresentation(thumbnails = listOf(DrmXThumbnailCue(0, 1, url)))
        assertEquals(own.thumbnails, own.fillingMissingFrom(previous).thumbnails)

        assertEquals(url, previewUrl(url))
        listOf("https://img.example/a b", "https:///p", "https://img.example/p#f", "ftp://img.example/p", "https://img.example/" + "a".repeat(4100))
            .forEach { assertNull(it, previewUrl(it)) }
        // Reading exactly the limit succeeds, while one byte more throws.
        assertEquals(4, ByteArrayInputStream(ByteArray(4)).readBytesBounded(4).size)
        assertThrows(IllegalArgumentException::class.java) { ByteArrayInputStream(ByteArray(5)).readBytesBounded(4) }
    }

    @Test
    fun brandingIsIgnoredUnlessCustomizableAndCustomNeedsASafeLogo() {
        assertEquals(DrmXPlayerBranding(), parsePlayerBranding(null))
        // When customizing is not allowed, every other field is ignored.
        assertEquals(DrmXPlayerBranding(), parsePlayerBranding(json("""{"canCustomize":false,"mode":"hidden","label":"X"}""")))
        // An http logo makes custom mode fall back to "default" with no logo. The label "Brand\n"
        // plus 90 x's loses its newline and is cut to 80 characters, "Brand" plus 75 x's.
        val noLogo = parsePlayerBranding(json("""{"canCustomize":true,"mode":"custom","logoUrl":"http://l.example/a.png","label":"Brand\n${"x".repeat(90)}"}"""))
        assertEquals(DrmXPlayerBranding(true, "default", null, "Brand" + "x".repeat(75)), noLogo)
        val custom = parsePlayerBranding(json("""{"canCustomize":true,"mode":"custom","logoUrl":"https://l.example/a.png"}"""))
        assertEquals("custom", custom.mode)
        assertEquals("https://l.example/a.png", custom.logoUrl)
        // An unknown mode falls back to "default".
        assertEquals("default", parsePlayerBranding(json("""{"canCustomize":true,"mode":"loud"}""")).mode)
    }

    @Test
    fun validatedConfigurationsRejectOutOfRangeValues() {
        // Each constructor validates in its init and throws IllegalArgumentException, one case per
        // bound or format rule.
        listOf<() -> Any>(
            { DrmXPlaybackDefaults(repeat = "shuffle") }, { DrmXPlaybackDefaults(rate = 1.1f) },
            { DrmXPlaybackDefaults(qualityHeight = 0) }, { DrmXPlaybackDefaults(qualityHeight = 4321) },
            { DrmXPlaybackDefaults(audioLanguage = "fr_FR") }, { DrmXPlaybackDefaults(subtitleLanguage = "") },
            { DrmXPlayerUiConfiguration(textScale = 0.7f) }, { DrmXPlayerUiConfiguration(menuOpacity = 0.4f) },
            { DrmXPlayerUiConfiguration(seekStepSeconds = 121) }, { DrmXPlayerUiConfiguration(controlsHideDelaySeconds = 61) },
            { DrmXPlayerUiConfiguration(nextCountdownSeconds = 31) },
            { DrmXPlayerUiConfiguration(labelOverrides = mapOf("k".repeat(201) to "v")) },
            { DrmXPlayerUiConfiguration(customActions = listOf(DrmXPlayerAction("a", "A"), DrmXPlayerAction("a", "B"))) },
            { DrmXPlayerUiConfiguration(customActions = List(21) { DrmXPlayerAction("a$it", "A") }) },
            { DrmXPlayerAction("a b", "A") }, { DrmXPlayerAction("a", " ") },
            { DrmXTelevisionUiConfiguration(controlOrder = listOf("play", "play")) },
            { DrmXTelevisionUiConfiguration(controlOrder = listOf("cast")) },
            { DrmXTelevisionUiConfiguration(horizontalInsetDp = 15) }, { DrmXTelevisionUiConfiguration(settingsWidthDp = 481) },
            { DrmXTelevisionUiConfiguration(focusScale = Float.NaN) }, { DrmXTelevisionUiConfiguration(focusScale = 1.21f) },
            { DrmXOfflineConfiguration(renewBeforeSeconds = -1) }, { DrmXOfflineConfiguration(renewBeforeSeconds = 31_536_001) },
            { DrmXOfflineConfiguration(retryIntervalSeconds = 59) }, { DrmXOfflineConfiguration(retryIntervalSeconds = 86_401) },
            { DrmXAdsConfiguration(vastLoadTimeoutMs = 999) }, { DrmXAdsConfiguration(preloadTimeoutMs = 30_001) },
            { DrmXPlaybackPreferences(progressIntervalSeconds = 0) }, { DrmXPlaybackPreferences(progressIntervalSeconds = 301) },
            { DrmXProvisioningConfiguration("http://relay.example/p") },
            { DrmXProvisioningConfiguration("https://u@relay.example/p") },
            { DrmXProvisioningConfiguration("https://relay.example/p#f") },
            { DrmXProvisioningConfiguration("https://relay.example/p", mapOf("X Key" to "v")) },
            { DrmXProvisioningConfiguration("https://relay.example/p", mapOf("X-Key" to "v\r\nX-Evil: 1")) },
        ).forEachIndexed { index, build ->
            assertThrows("case $index", IllegalArgumentException::class.java) { build() }
        }
        // The inclusive edges are accepted.
        DrmXPlaybackDefaults(repeat = "one", rate = 0.25f, qualityHeight = 4320, audioLanguage = "fr-FR", subtitleLanguage = null)
        // These sit exactly on the limits refused above, showing that each bound is inclusive.
        DrmXPlayerUiConfiguration(textScale = 1.5f, menuOpacity = 0.5f, seekStepSeconds = 120, nextCountdownSeconds = 30)
        DrmXTelevisionUiConfiguration(controlOrder = listOf("mute", "play"), focusScale = 1.2f, settingsWidthDp = 300)
        DrmXOfflineConfiguration(renewBeforeSeconds = 0, retryIntervalSeconds = 60)
        DrmXAdsConfiguration(vastLoadTimeoutMs = 1_000, mediaLoadTimeoutMs = 30_000)

        val headers = mutableMapOf("X-Key" to "v")
        val provisioning = DrmXProvisioningConfiguration("https://relay.example/p", headers)
        // Changing the caller's map after construction does not reach the stored headers.
        headers["X-Key"] = "changed"
        assertEquals("v", provisioning.customerAuthenticationHeaders["X-Key"])

        val hidden = DrmXPlayerUiConfiguration(controlsVisible = false, hiddenMenuItems = setOf("speed"))
        // Hiding all controls hides "play" even though it is not in hiddenControls.
        assertFalse(hidden.showsControl("play"))
        assertFalse(hidden.showsMenuItem("speed"))
        assertFalse(DrmXPlayerUiConfiguration(hiddenControls = setOf("mute")).showsControl("mute"))
        // The alpha of opaquePanel is forced to FF, so 0x80202020 gives 0xFF202020.
        assertEquals(0xFF202020.toInt(), DrmXPlayerTheme.midnight.copy(panel = 0x80202020.toInt()).opaquePanel)
    }

    @Test
    fun storageScopeIsAStableDigestOfItsDelimitedParts() {
        // The scope is "v1." followed by 64 hex digits. The endpoint path is normalised, so
        // "a/../session" matches "session".
        val scope = DrmXStorageScope.create("https://api.example/a/../session", "ab", "c")
        assertTrue(scope, scope.matches(Regex("v1\\.[0-9a-f]{64}")))
        assertEquals(scope, DrmXStorageScope.create("https://api.example/session", "ab", "c"))
        // The parts are delimited before hashing, so ("ab", "c") and ("a", "bc") differ.
        assertNotEquals(scope, DrmXStorageScope.create("https://api.example/session", "a", "bc"))
        assertNotEquals(scope, DrmXStorageScope.create("https://api.example/session", "ab", "d"))
        // The endpoint must be https with a host and no query, fragment or user info. The tenant
        // must not be blank, and a 201-character viewer is refused.
        listOf(
            Triple("http://api.example/s", "t", "v"), Triple("https://api.example/s?x=1", "t", "v"),
            Triple("https://api.example/s#f", "t", "v"), Triple("https://u:p@api.example/s", "t", "v"),
            Triple("https:///s", "t", "v"), Triple("https://api.example/s", " ", "v"),
            Triple("https://api.example/s", "t", "v".repeat(201)),
        ).forEach { (endpoint, tenant, viewer) ->
            assertThrows(endpoint, IllegalArgumentException::class.java) { DrmXStorageScope.create(endpoint, tenant, viewer) }
        }
    }
}
