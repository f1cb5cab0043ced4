/*
 * Checks that a Look's colours override only the tokens they name. A bare activity composes Theme
 * around a Look and copies LocalTokens and the Material colour scheme out of the composition. The
 * asserts run after the composition has settled.
 */
package com.elvivia.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.elvivia.android.core.Look
import com.elvivia.android.core.LookTerminal
import com.elvivia.android.core.LookTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aLooksColoursLieOverTheTokens() {
        // Colours are ARGB ints. Literals with 0xFF in the top byte are Longs in Kotlin, so
        // toInt() keeps their bit pattern, while 0x400000FF already fits in an Int.
        val terminal = LookTerminal(0xFF102030.toInt(), 0xFFF0E0D0.toInt(), 0xFF00FF00.toInt(), 0x400000FF, emptyList())
        val theme = LookTheme("sea", terminal, 0xFF0088AA.toInt())
        lateinit var tokens: Tokens.Colors
        var primary = Color.Unspecified
        var onPrimary = Color.Unspecified
        // Composition locals and MaterialTheme can only be read inside the content. The results go
        // into outer vars so the asserts can see them afterwards.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Theme(Look(theme, theme.copy(name = "night"))) {
                tokens = LocalTokens.current
                primary = MaterialTheme.colorScheme.primary
                onPrimary = MaterialTheme.colorScheme.onPrimary
            }
        }
        // Lets the setContent composition run before the captured values are read; otherwise the
        // lateinit tokens may not be set yet.
        compose.waitForIdle()
        assertEquals(theme.accent, tokens.accent.toArgb())
        // accentInk is expected to carry the accent itself, not a separate ink colour.
        assertEquals(theme.accent, tokens.accentInk.toArgb())
        assertEquals(terminal.foreground, tokens.terminalText.toArgb())
        assertEquals(terminal.background, tokens.terminalBackground.toArgb())
        assertEquals(terminal.selection, tokens.terminalSelection.toArgb())
        // The rest stays the base palette's: ink on the accent stays legible.
        assertEquals(Tokens.light.copy(accent = tokens.accent, accentInk = tokens.accentInk, terminalText = tokens.terminalText,
            terminalBackground = tokens.terminalBackground, terminalSelection = tokens.terminalSelection), tokens)
        assertEquals(tokens.accent, primary)
        // onPrimary is expected from the base palette's accentText, not from the look.
        assertEquals(Tokens.light.accentText, onPrimary)
    }
}
