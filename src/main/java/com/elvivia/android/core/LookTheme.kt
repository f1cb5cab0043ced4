package com.elvivia.android.core

/** one theme (light OR dark). */
data class LookTheme(
  val name: String,
  val terminal: LookTerminal,
  val accent: Int,
)
