package com.elvivia.android.core

/** the id a look doc is emitted on. */
const val LOOK_DOC = "elvivia.look"

/**
 * #rrggbb / #rrggbbaa into a packed ARGB int (a 6-digit color is fully opaque).
 */
@Suppress("MagicNumber")
internal fun color(hex: String): Int {
  require(hex.startsWith("#") && (hex.length == 7 || hex.length == 9)) { "not a color: $hex" }
  val rgb = hex.substring(1, 7).toLong(16)
  val alpha = if (hex.length == 9) hex.substring(7, 9).toLong(16) else 0xFFL
  // e.g. #11223380 gives 0x80112233; toInt wraps alpha 0x80 and up to a negative int.
  return ((alpha shl 24) or rgb).toInt()
}
