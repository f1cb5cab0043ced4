package com.elvivia.android.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * pushed theming: a light and a dark theme for the surface.
 */
data class Look(
  val light: LookTheme,
  val dark: LookTheme,
) {
  /** which theme the caller wants painted. */
  fun theme(dark: Boolean): LookTheme = if (dark) this.dark else this.light

  companion object {
    private const val VERSION = 1
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * parses a look doc. every well-formed doc of the current version yields a Look, and
     * everything else yields null. never throws.
     */
    fun of(value: JsonElement?): Look? {
      if (value == null || value is JsonNull) return null
      val doc = runCatching { json.decodeFromJsonElement<LookDoc>(value) }.getOrNull() ?: return null
      // a doc without v decodes as 0, so it never matches.
      if (doc.v != VERSION) return null
      // a missing light or dark throws on !!, which is caught here, so a doc lacking either theme
      // yields null.
      return runCatching { Look(doc.light!!.resolved(), doc.dark!!.resolved()) }.getOrNull()
    }
  }
}
