/*
 * Turns a versioned remote experience JSON response into a DrmXPlayerConfiguration of presentation
 * settings and playback defaults. resolve checks the version, copies the ui section, applies
 * allowlisted app overrides to the copy, then reads every setting from it with fixed defaults. The
 * private helpers do the typed reads and the feature checks. Unknown or malformed values throw
 * instead of falling back.
 */
package com.bradavio.drmx.player

import android.graphics.Color

import org.json.JSONObject

/**
 * Builds a player configuration from a remote experience response, applying only allowlisted app UI overrides.
 */
internal object DrmXRemoteExperience {
    fun resolve(value: JSONObject, appUiOverrides: JSONObject = JSONObject()): DrmXPlayerConfiguration {
        // Any contract version other than 1 fails with IllegalArgumentException, and a missing
        // field fails inside getInt first.
        require(value.getInt("contractVersion") == 1)
        val sections = value.getJSONObject("configuration")
        // The string round-trip gives a separate object, so the override puts below never change
        // the caller's response.
        val ui = JSONObject(sections.getJSONObject("ui").toString())
        val playlistEligible = features(value.optJSONObject("features"), "playlist")
        val allowed = value.optJSONArray("appUiOverrideAllowlist")
        appUiOverrides.keys().forEach { key ->
            val allowlisted = allowed == null || (0 until allowed.length()).any { allowed.getString(it) == key }
            if (allowlisted) ui.put(key, appUiOverrides.get(key))
        }
        // Theme and style fall back to midnight and youtube only when absent; any other name
        // throws.
        val theme = when (ui.optString("theme", "midnight")) {
            "midnight" -> DrmXPlayerTheme.midnight
            "graphite" -> DrmXPlayerTheme.graphite
            "light" -> DrmXPlayerTheme.light
            else -> error("Invalid remote theme")
        }
        val labelOverrides = ui.optJSONObject("labelOverrides")
        val presentation = DrmXPlayerUiConfiguration(
            style = when (ui.optString("style", "youtube")) {
                "youtube" -> DrmXPlayerStyle.YouTube
                "universal" -> DrmXPlayerStyle.Universal
                else -> error("Invalid remote style")
            },
            theme = theme.copy(
                background = ui.color("background", theme.background),
                panel = ui.color("panel", theme.panel),
                text = ui.color("text", theme.text),
                secondaryText = ui.color("secondary", theme.secondaryText),
                accent = ui.color("accent", theme.accent),
            ),
            playlistVisible = ui.boolean("playlistVisible", true) && playlistEligible,
            navigationVisible = ui.boolean("navigationVisible", true) && playlistEligible,
            allowShuffle = ui.boolean("allowShuffle", true) && playlistEligible,
            allowReordering = ui.boolean("allowReordering", true),
            controlsVisible = ui.boolean("controlsVisible", true),
            menuOpacity = ui.optDouble("menuOpacity", 1.0).toFloat(),
            captionStyle = ui.optJSONObject("captionStyle")?.let(DrmXCaptionStyle::fromJson),
            hiddenControls = ui.strings("hiddenControls"),
            hiddenMenuItems = ui.strings("hiddenMenuItems") + listOf("quality", "audio", "captions")
                .filter { key -> !features(value.optJSONObject("features"), key) },
            seekStepSeconds = ui.optInt("seekStepSeconds", 10),
            controlsHideDelaySeconds = ui.optInt("controlsHideDelaySeconds", 5),
            nextCountdownSeconds = ui.optInt("nextCountdownSeconds", 0),
            labelOverrides = labelOverrides?.keys()?.asSequence()?.associateWith(labelOverrides::getString).orEmpty(),
        )
        val playback = sections.getJSONObject("playback")
        val defaults = DrmXPlaybackDefaults(
            autoplay = playback.optBoolean("autoplay", false),
            autoNext = playback.optBoolean("autoNext", false),
            repeat = playback.optString("repeat", "off"),
            shuffle = playback.optBoolean("shuffle", false),
            audioLanguage = nullableString(playback, "audioLanguage"),
            subtitleLanguage = nullableString(playback, "subtitleLanguage"),
            qualityHeight = if (playback.isNull("qualityHeight")) null else playback.getInt("qualityHeight"),
        )
        return DrmXPlayerConfiguration(
            presentation,
            defaults,
        )
    }

    private fun JSONObject.boolean(key: String, default: Boolean): Boolean = if (has(key)) getBoolean(key) else default
    /**
     * More than 32 entries fail with IllegalArgumentException, and duplicates collapse in the set.
     */
    private fun JSONObject.strings(key: String): Set<String> {
        val values = optJSONArray(key) ?: return emptySet()
        require(values.length() <= 32)
        return (0 until values.length()).map(values::getString).toSet()
    }
    /**
     * Colors come from the nested colors object. A missing or empty entry keeps the theme color,
     * and anything but #RRGGBB, such as #RGB or an alpha form, throws.
     */
    private fun JSONObject.color(key: String, default: Int): Int {
        val colors = optJSONObject("colors") ?: return default
        val value = colors.optString(key)
        if (value.isEmpty()) return default
        require(Regex("#[0-9a-fA-F]{6}").matches(value))
        return Color.parseColor(value)
    }
    private fun features(features: JSONObject?, key: String): Boolean {
        if (features == null) return true
        // A missing features object, a missing feature entry or a missing state all count as
        // eligible; any other state disables the feature.
        val state = features.optJSONObject(key)?.optString("state", "eligible") ?: return true
        return state == "eligible"
    }

    private fun nullableString(value: JSONObject, key: String): String? = if (value.isNull(key)) null else value.getString(key)
}
