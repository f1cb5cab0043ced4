package com.elvivia.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.elvivia.android.arrangement.AgentState
import com.elvivia.android.core.Look
import com.elvivia.android.core.LookTerminal

/** The palette in force: the default tokens, with the look's theme applied over them. */
val LocalTokens = staticCompositionLocalOf { Tokens.light }

/** The terminal's theme from the look; null without one. */
val LocalLookTerminal = staticCompositionLocalOf<LookTerminal?> { null }

@Composable
fun Theme(look: Look?, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // Null with no look or no theme from it, and then the base palette is used unchanged.
    val theme = look?.theme(dark)
    val base = if (dark) Tokens.dark else Tokens.light
    // Only the accent and terminal tokens follow the look; every other token stays from the base
    // palette for this mode.
    val colors = if (theme == null) base else base.copy(
        accent = Color(theme.accent),
        accentText = Color(theme.accent),
        terminalBackground = Color(theme.terminal.background),
        terminalForeground = Color(theme.terminal.foreground),
        terminalSelection = Color(theme.terminal.selection),
    )

    // Every Material role is mapped from the tokens, so Material components follow the same
    // palette, look included; all surface containers share phoneCard.
    val materialColors = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = colors.accent,
        onPrimary = colors.accentText,
        primaryContainer = colors.accent,
        onPrimaryContainer = colors.accentText,
        secondary = colors.secondary,
        onSecondary = colors.phoneCard,
        secondaryContainer = colors.hover,
        onSecondaryContainer = colors.text,
        tertiary = colors.tertiary,
        background = colors.phoneCanvas,
        onBackground = colors.text,
        surface = colors.phoneCanvas,
        onSurface = colors.text,
        surfaceVariant = colors.phoneCard,
        onSurfaceVariant = colors.secondary,
        inverseSurface = colors.inverted,
        inverseOnSurface = colors.invertedText,
        error = colors.errorInk,
        onError = colors.accentText,
        outline = colors.lineStrong,
        outlineVariant = colors.line,
        scrim = colors.overlay,
        surfaceContainer = colors.phoneCard,
        surfaceContainerHigh = colors.phoneCard,
        surfaceContainerHighest = colors.phoneCard,
        surfaceContainerLow = colors.phoneCard,
        surfaceContainerLowest = colors.phoneCard,
    )

    // LocalLookTerminal carries null when no theme applies, so readers of it need their own
    // colours for that case.
    CompositionLocalProvider(LocalTokens provides colors, LocalLookTerminal provides theme?.terminal) {
        MaterialTheme(colorScheme = materialColors, typography = typography,
            content = content)
    }
}

/**
 * Line height 1.35em, centred with no trim, so text keeps space above its first line and below its
 * last.
 */
private val lines = TextStyle(lineHeight = 1.35f.em, lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None))

/**
 * Each style keeps the shared line height; style(15f) gives 15sp at weight 400 and 15 × 1.35 =
 * 20.25sp per line.
 */
private fun style(size: Float, weight: Int = 400) = lines.merge(TextStyle(fontSize = size.sp, fontWeight = FontWeight(weight)))

private val typography = Typography(
    titleLarge = style(17f, 600),
    titleMedium = style(15f, 600),
    titleSmall = style(13f, 600),
    bodyLarge = style(15f),
    bodyMedium = style(14f),
    bodySmall = style(12f),
    labelLarge = style(14f, 500),
    labelMedium = style(12f, 500),
    labelSmall = style(10.5f, 500),
)

/** Monospaced text at 12sp. */
val Mono = lines.merge(TextStyle(fontSize = 12f.sp, fontFamily = FontFamily.Monospace))

// Tabular figures, so digits keep fixed widths.
val Figures = lines.merge(TextStyle(fontSize = 12f.sp, fontFeatureSettings = "tnum"))

/**
 * Idle and a missing state share the tertiary ink, so the two look the same.
 */
fun Tokens.Colors.inkOf(state: AgentState?) = when (state) {
    AgentState.Working -> workingInk
    AgentState.Done -> doneInk
    AgentState.Blocked -> needsYouInk
    AgentState.Error -> errorInk
    AgentState.Idle, null -> tertiary
}
