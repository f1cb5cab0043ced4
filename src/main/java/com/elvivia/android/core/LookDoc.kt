package com.elvivia.android.core

import kotlinx.serialization.Serializable

/** the wire shape. */
@Serializable
internal class LookDoc(
  val v: Int = 0,
  val light: ThemeDoc? = null,
  val dark: ThemeDoc? = null,
)
