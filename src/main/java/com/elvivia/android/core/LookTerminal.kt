package com.elvivia.android.core

/** the terminal surface: fg/bg/cursor/selection set explicitly, plus a color palette. */
data class LookTerminal(
  val foreground: Int,
  val background: Int,
  val cursor: Int,
  val selection: Int,
  val palette: List<Int>,
)
