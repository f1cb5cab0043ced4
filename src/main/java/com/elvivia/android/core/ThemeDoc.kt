/*
 * Builds a LookTheme by passing each color string through color, and needs a terminal section
 * whose palette has exactly 16 entries.
 */
package com.elvivia.android.core

import kotlinx.serialization.Serializable

/** A theme: color strings on the wire, device colors once resolved. */
@Serializable
internal class ThemeDoc(
    val name: String = "",
    val terminal: TerminalDoc? = null,
    val accent: String = "",
) {
    fun resolved(): LookTheme {
        // A theme with no terminal section throws NullPointerException here.
        val terminal = terminal!!
        // A 15-entry palette throws IllegalArgumentException naming its size before any color is
        // resolved.
        require(terminal.palette.size == 16) { "a palette of ${terminal.palette.size}" }
        return LookTheme(
            name = name,
            terminal = LookTerminal(
                color(terminal.foreground),
                color(terminal.background),
                color(terminal.cursor),
                color(terminal.selection),
                terminal.palette.map { color(it) },
            ),
            accent = color(accent),
        )
    }
}
