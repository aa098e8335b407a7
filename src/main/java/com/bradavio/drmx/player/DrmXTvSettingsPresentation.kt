/*
 * Lists the TV settings layouts; the UI configuration defaults to Automatic.
 */
package com.bradavio.drmx.player

enum class DrmXTvSettingsPresentation { Automatic, Overlay, SideBySide }
