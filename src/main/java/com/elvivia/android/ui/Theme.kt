/*
 * Builds the app's Compose theme from the system's dark setting and an optional look. Theme picks
 * the light or dark palette and lays the look's accent and terminal colours over it. It then maps
 * that palette onto a Material 3 colour scheme and hands the palette, the look's terminal theme
 * and the scheme to its content. The text styles all share one line-height rule, and inkOf turns
 * an agent state into one of the palette's colours. Outside Theme, LocalTokens falls back to the
 * light palette and LocalLookTerminal to null.
 */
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

/**
 * The app's palette, light and dark. [Colors] names each colour by its use; [Theme] lays a look's
 * accent and terminal colours over one of the two.
 */
object Tokens {
    /**
     * Colors is a data class so that Theme can derive a look's palette with copy, replacing only
     * the fields the look overrides and keeping the rest.
     */
    data class Colors(
        /** Ink for text, in three levels. */
        val text: Color,
        val secondary: Color,
        val tertiary: Color,
        /** A light fill: code wells, table heads, the selected line, fields. */
        val hover: Color,
        /** Hairlines, and the strong rule and outline. */
        val line: Color,
        val lineStrong: Color,
        val accent: Color,
        /** Ink drawn on the accent. */
        val accentText: Color,
        /** Accent-coloured text: links and text actions. */
        val accentInk: Color,
        /** The screen's background, and the cards and containers on it. */
        val phoneCanvas: Color,
        val phoneCard: Color,
        /** A bottom sheet's container, the scrim behind it, and its drag handle. */
        val sheet: Color,
        val overlay: Color,
        val ghost: Color,
        val inverted: Color,
        val invertedText: Color,
        /** An agent state's ink (see [inkOf]), also the diff's marks. */
        val workingInk: Color,
        val doneInk: Color,
        val needsYouInk: Color,
        val errorInk: Color,
        /** Diff tints behind added and deleted lines. */
        val addedBackground: Color,
        val deletedBackground: Color,
        val terminalBackground: Color,
        val terminalText: Color,
        val terminalSelection: Color,
        val terminalDim: Color,
        /** Code highlight, by token kind. */
        val codeKeyword: Color,
        val codeString: Color,
        val codeComment: Color,
        val codeConstant: Color,
        val codeFunction: Color,
        val codeType: Color,
    )

    /**
     * Theme reads only this palette and dark, so both must fill every field, and each field holds
     * the same role in both.
     */
    val light = Colors(
        text = Color(0xFF1C1C1E), secondary = Color(0xFF636366), tertiary = Color(0xFF8E8E93),
        hover = Color(0xFFF0F0F3), line = Color(0xFFE3E3E8), lineStrong = Color(0xFFC7C7CC),
        accent = Color(0xFF0A6CFF), accentText = Color(0xFFFFFFFF), accentInk = Color(0xFF0060E0),
        phoneCanvas = Color(0xFFF6F6F8), phoneCard = Color(0xFFFFFFFF),
        sheet = Color(0xFFFFFFFF), overlay = Color(0x52000000), ghost = Color(0xFFD1D1D6),
        inverted = Color(0xFF1C1C1E), invertedText = Color(0xFFF2F2F7),
        workingInk = Color(0xFF0A6CFF), doneInk = Color(0xFF1F8A3B), needsYouInk = Color(0xFFD45D00), errorInk = Color(0xFFD70015),
        addedBackground = Color(0x2434C759), deletedBackground = Color(0x24FF3B30),
        terminalBackground = Color(0xFFFCFCFD), terminalText = Color(0xFF1C1C1E),
        terminalSelection = Color(0x400A6CFF), terminalDim = Color(0xFF8E8E93),
        codeKeyword = Color(0xFFAD3DA4), codeString = Color(0xFFC41A16), codeComment = Color(0xFF707F8C),
        codeConstant = Color(0xFF1C00CF), codeFunction = Color(0xFF326D74), codeType = Color(0xFF0B4F79),
    )

    /**
     * This palette has the same fields as light and is chosen whenever the system reports a dark
     * theme.
     */
    val dark = Colors(
        text = Color(0xFFF2F2F7), secondary = Color(0xFFAEAEB2), tertiary = Color(0xFF8E8E93),
        hover = Color(0xFF2C2C2E), line = Color(0xFF38383A), lineStrong = Color(0xFF545458),
        accent = Color(0xFF3D8BFF), accentText = Color(0xFFFFFFFF), accentInk = Color(0xFF5AA0FF),
        phoneCanvas = Color(0xFF000000), phoneCard = Color(0xFF1C1C1E),
        sheet = Color(0xFF1C1C1E), overlay = Color(0x99000000), ghost = Color(0xFF48484A),
        inverted = Color(0xFFF2F2F7), invertedText = Color(0xFF1C1C1E),
        workingInk = Color(0xFF3D8BFF), doneInk = Color(0xFF30D158), needsYouInk = Color(0xFFFF9F0A), errorInk = Color(0xFFFF453A),
        addedBackground = Color(0x3330D158), deletedBackground = Color(0x33FF453A),
        terminalBackground = Color(0xFF0E0E10), terminalText = Color(0xFFE5E5EA),
        terminalSelection = Color(0x663D8BFF), terminalDim = Color(0xFF8E8E93),
        codeKeyword = Color(0xFFFF7AB2), codeString = Color(0xFFFF8170), codeComment = Color(0xFF7F8C98),
        codeConstant = Color(0xFFD9C97C), codeFunction = Color(0xFF67B7A4), codeType = Color(0xFF6BDFFF),
    )
}

/** The terminal's theme from the look; null without one. */
val LocalLookTerminal = staticCompositionLocalOf<LookTerminal?> { null }

/**
 * Content must sit inside this call to see the look's palette, because readers of LocalTokens or
 * LocalLookTerminal outside it get the light palette and null.
 */
@Composable
fun Theme(look: Look?, content: @Composable () -> Unit) {
    // The mode follows only the system setting, so a change there recomposes with the other
    // palette and the look's matching variant.
    val dark = isSystemInDarkTheme()
    // Theme asks the look for the variant that matches the mode. Without a look, theme is null and
    // the base palette is used unchanged.
    val theme = look?.theme(dark)
    val base = if (dark) Tokens.dark else Tokens.light
    // Only five fields are overridden. Both accent and accentInk take the theme's accent, so links
    // and buttons share one colour. The terminal's background, text and selection come from the
    // theme's terminal, while terminalDim, accentText and the state inks stay from the base
    // palette.
    val colors = if (theme == null) base else base.copy(
        accent = Color(theme.accent),
        accentInk = Color(theme.accent),
        terminalBackground = Color(theme.terminal.background),
        terminalText = Color(theme.terminal.foreground),
        terminalSelection = Color(theme.terminal.selection),
    )

    // The scheme starts from Material's default for the mode, so roles not set here keep
    // Material's values. Every surface container level maps to phoneCard, so cards, sheets and
    // menus share one fill whatever their tonal level.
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

    // Both values go in static composition locals, so a change of look or mode recomposes the
    // whole content rather than only its readers. theme?.terminal is null when there is no look.
    CompositionLocalProvider(LocalTokens provides colors, LocalLookTerminal provides theme?.terminal) {
        MaterialTheme(colorScheme = materialColors, typography = typography,
            content = content)
    }
}

/**
 * Every text style builds on this one. Line height is 1.35 times the font size, e.g. 15sp text
 * gets a 20.25sp line. The text is centred in that line with nothing trimmed above or below.
 */
private val lines = TextStyle(lineHeight = 1.35f.em, lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None))

/**
 * merge keeps the shared line settings and adds the size and weight. The weight defaults to 400,
 * so style(15f) is 15sp at weight 400 and style(17f, 600) is 17sp at weight 600.
 */
private fun style(size: Float, weight: Int = 400) = lines.merge(TextStyle(fontSize = size.sp, fontWeight = FontWeight(weight)))

/**
 * Roles not listed here, such as the display and headline styles, keep Material's defaults and do
 * not get the 1.35em line height.
 */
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
val mono = lines.merge(TextStyle(fontSize = 12f.sp, fontFamily = FontFamily.Monospace))

// Tabular figures, so digits keep fixed widths.
val figures = lines.merge(TextStyle(fontSize = 12f.sp, fontFeatureSettings = "tnum"))

/**
 * The when has no else branch, so it must list every AgentState, and a new state needs its own
 * branch here. Blocked maps to needsYouInk. Idle and a null state share tertiary, the palette's
 * lowest text ink.
 */
fun Tokens.Colors.inkOf(state: AgentState?) = when (state) {
    AgentState.Working -> workingInk
    AgentState.Done -> doneInk
    AgentState.Blocked -> needsYouInk
    AgentState.Error -> errorInk
    AgentState.Idle, null -> tertiary
}
