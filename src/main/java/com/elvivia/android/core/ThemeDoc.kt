package com.elvivia.android.core

import kotlinx.serialization.Serializable

/** A theme: color strings on the wire, device colors once resolved. */
@Serializable
internal class ThemeDoc(
    val name: String = "",
    val terminal: TerminalDoc? = null,
    val accent: String = "",
) {
    /**
     * Throws when terminal is null, and requires exactly 16 palette entries.
     */
    fun resolved(): LookTheme {
        val palette = terminal!!
        // Checked before any color is parsed, so a wrong-sized palette fails with its size in the
        // message.
        require(palette.palette.size == 16) { "a palette of ${palette.palette.size}" }
        return LookTheme(
            name = name,
            terminal = LookTerminal(
                color(palette.foreground),
                color(palette.background),
                color(palette.cursor),
                color(palette.selection),
                palette.palette.map { color(it) },
            ),
            accent = color(accent),
        )
    }
}
