/*
 * Holds one app-wide text size, loaded lazily from the "terminal" preferences into Compose state;
 * set writes both, so composables that read it through of() recompose.
 */
package com.elvivia.android.terminal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit

/** One text size for the app, kept in preferences. */
object TerminalSize {
    private const val KEY = "textSize"
    private var chosen: MutableState<TextSize>? = null

    fun of(context: Context): TextSize = state(context).value

    fun set(context: Context, size: TextSize) {
        prefs(context).edit { putString(KEY, size.name) }
        state(context).value = size
    }

    /**
     * Preferences are read only on first use; a missing or unknown stored name falls back to
     * Medium.
     */
    private fun state(context: Context) = chosen ?: mutableStateOf(
        TextSize.kept(prefs(context).getString(KEY, null)),
    ).also { chosen = it }

    private fun prefs(context: Context) = context.getSharedPreferences("terminal", Context.MODE_PRIVATE)
}
