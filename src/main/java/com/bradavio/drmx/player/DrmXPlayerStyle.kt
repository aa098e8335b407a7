package com.bradavio.drmx.player

/** Visual styles of the player. */
enum class DrmXPlayerStyle {
  /**
   * Mixed-case names: valueOf needs exactly "YouTube" or "Universal".
   */
  YouTube,
  Universal,
}
