package com.elvivia.android.core

import kotlinx.serialization.json.Json

/** The layout document name and the labels that identify its parts. */
const val LAYOUT_DOC = "elvivia"
/**
 * Each label is the layout document name, a dot, then the part it marks, so all three share the
 * "elvivia." prefix.
 */
const val LABEL_TAB = "elvivia.tab"
const val LABEL_SPACE = "elvivia.space"
const val LABEL_TRANSCRIPT = "elvivia.transcript"

/** The wire JSON: ignore unknown fields, omit nulls, and coerce invalid input values to their
 *  defaults rather than failing. */
val wire = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

internal val finalReasons = setOf("exited", "killed", "host_shutdown", "holder_lost", "stopped_by_restart")

/** Any dotted version of digits, with at least one digit. */
internal fun String.isVersion(): Boolean = isNotEmpty() && all { it == '.' || it in '0'..'9' } && any { it != '.' }

/** A terminal's folder: its foreground process's `cwd` when known and non-empty, else the one it
 *  was started in. */
val Terminal.folder get() = foreground?.cwd?.takeIf { it.isNotEmpty() } ?: cwd
