package com.elvivia.android.chat

/**
 * Sealed, so a when over Line and Skipped needs no else.
 */
sealed interface Read {
  data class Line(val text: String) : Read
  // A record line that was not read; it carries its position and its length
  // in bytes.
  data class Skipped(val at: Long, val bytes: Long) : Read
}
