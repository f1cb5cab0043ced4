/*
 * Builds each icon once, on first use of the object, by handing a name and an SVG-style path
 * string to glyph. glyph parses that string into path nodes and wraps them in a vector with one
 * stroked path and no fill. The public getters return these prebuilt private instances, so every
 * caller shares one ImageVector per icon. Private fields are set in declaration order, so a field
 * that aliases another must come after it.
 */
package com.elvivia.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

//
// Stroke-drawn icons on a 24x24 viewport: round cap, round join, and a
// 1.8 stroke width unless a glyph asks for a heavier one.
//
object Glyphs {
    /**
     * Getters have no backing field and read the private instance at each access, so it does not
     * matter that some getters sit above the fields they return.
     */
    val spaces: ImageVector get() = Spaces
    private val Spaces: ImageVector = glyph("spaces", "M4 7h16M4 12h16M4 17h10")

    val back: ImageVector get() = Back
    private val Back: ImageVector = glyph("back", "M15 5l-7 7 7 7", 2.2f)


    val bubble: ImageVector get() = Bubble
    private val Bubble: ImageVector = glyph("bubble", "M5 5.5h14a1.5 1.5 0 0 1 1.5 1.5v8.5A1.5 1.5 0 0 1 19 17H10l-4.5 3.5V17H5a1.5 1.5 0 0 1-1.5-1.5V7A1.5 1.5 0 0 1 5 5.5z")

    val mic: ImageVector get() = Mic
    private val Mic: ImageVector = glyph("mic", "M12 3.5a3 3 0 0 1 3 3v5a3 3 0 0 1-6 0v-5a3 3 0 0 1 3-3z M5.5 11.5a6.5 6.5 0 0 0 13 0 M12 18v2.5")

    val laptop: ImageVector get() = Laptop
    private val Laptop: ImageVector = glyph("laptop", "M6 5h12a1.5 1.5 0 0 1 1.5 1.5v7A1.5 1.5 0 0 1 18 15H6a1.5 1.5 0 0 1-1.5-1.5v-7A1.5 1.5 0 0 1 6 5z M2.5 19h19")

    val check: ImageVector get() = Check
    private val Check: ImageVector = glyph("check", "M5 12.5l4.5 4.5L19 7.5")

    val close: ImageVector get() = Close
    private val Close: ImageVector = glyph("x", "M7 7l10 10 M17 7 7 17")

    val file: ImageVector get() = File
    private val File: ImageVector = glyph("file", "M13.5 3.5H7a2 2 0 0 0-2 2v13a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V9z M13.5 3.5V9H19")

    val sparkle: ImageVector get() = Sparkle
    private val Sparkle: ImageVector = glyph("sparkle", "M12 3.5c.6 3.9 2.6 5.9 6.5 6.5-3.9.6-5.9 2.6-6.5 6.5-.6-3.9-2.6-5.9-6.5-6.5 3.9-.6 5.9-2.6 6.5-6.5z")


    val down: ImageVector get() = Down
    val left: ImageVector get() = Left
    val right: ImageVector get() = Right

    val `return`: ImageVector get() = Return
    private val Return: ImageVector = glyph("return", "M19 6v5a3 3 0 0 1-3 3H6 M10 10l-4 4 4 4", 2.2f)

    val backTab: ImageVector get() = BackTab
    private val BackTab: ImageVector = glyph("backtab", "M20 12H8 M12 7l-5 5 5 5 M4 6v12", 2.2f)

    val keyboard: ImageVector get() = Keyboard
    /**
     * Each h.01 segment is a near-zero line. With round caps it renders as a dot about 1.8 units
     * across, one per key.
     */
    private val Keyboard: ImageVector = glyph("keyboard", "M4.5 7h15a1.5 1.5 0 0 1 1.5 1.5v7a1.5 1.5 0 0 1-1.5 1.5h-15A1.5 1.5 0 0 1 3 15.5v-7A1.5 1.5 0 0 1 4.5 7z M7 10.5h.01 M10.5 10.5h.01 M14 10.5h.01 M17.5 10.5h.01 M8 14h8")

    val up: ImageVector get() = Up
    /// Send reuses the up arrow.
    val send: ImageVector get() = Send

    val compose: ImageVector get() = Compose
    /**
     * Same outline as Bubble, plus two text lines inside, 8 and 5 units long.
     */
    private val Compose: ImageVector = glyph("compose", "M5 5.5h14a1.5 1.5 0 0 1 1.5 1.5v8.5A1.5 1.5 0 0 1 19 17H10l-4.5 3.5V17H5a1.5 1.5 0 0 1-1.5-1.5V7A1.5 1.5 0 0 1 5 5.5z M8 9.5h8 M8 13h5")

    val hideKeyboard: ImageVector get() = HideKeyboard
    /**
     * Same key layout as Keyboard, shifted up 3 units to make room for a small downward chevron at
     * the bottom.
     */
    private val HideKeyboard: ImageVector = glyph("hidekeyboard", "M4.5 4h15A1.5 1.5 0 0 1 21 5.5v7a1.5 1.5 0 0 1-1.5 1.5h-15A1.5 1.5 0 0 1 3 12.5v-7A1.5 1.5 0 0 1 4.5 4z M7 7.5h.01 M10.5 7.5h.01 M14 7.5h.01 M17.5 7.5h.01 M8 11h8 M9 18l3 2.5 3-2.5")

    val control: ImageVector get() = Control
    private val Control: ImageVector = glyph("control", "M6 13.5l6-6 6 6", 2.2f)
    val option: ImageVector get() = Option
    private val Option: ImageVector = glyph("option", "M3.5 7h5l7 10h5 M14.5 7h6", 2.2f)

    val shift: ImageVector get() = Shift
    private val Shift: ImageVector = glyph("shift", "M12 4.5l8 8.5h-4.5v6.5h-7V13H4z")

    val tabKey: ImageVector get() = TabKey
    private val TabKey: ImageVector = glyph("tabkey", "M4 12h14 M13 7l5 5-5 5 M20.5 5.5v13", 2.2f)

    val terminal: ImageVector get() = Terminal
    private val Terminal: ImageVector = glyph("terminal", "M5 5h14a1.5 1.5 0 0 1 1.5 1.5v11A1.5 1.5 0 0 1 19 19H5a1.5 1.5 0 0 1-1.5-1.5v-11A1.5 1.5 0 0 1 5 5z M7.5 9.5l3 2.5-3 2.5 M12.5 15h4")

    val search: ImageVector get() = Search
    val plus: ImageVector get() = Plus
    val chevron: ImageVector get() = Chevron
    val compacted: ImageVector get() = Compacted
    val stopped: ImageVector get() = Stopped
    val more: ImageVector get() = More


    /**
     * The 24-unit viewport maps onto a 24dp default size, so one path unit is one dp at that size.
     * A width of 2.2 is passed for arrows and key glyphs, and 1.8 is used otherwise.
     */
    private fun glyph(name: String, d: String, width: Float = 1.8f): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

    /**
     * A circle of radius 6.5 centred at 11,11, drawn as two half arcs, with a handle running from
     * the corner at 20,20 in to 15.8,15.8.
     */
    private val Search = glyph("search", "M17.5 11a6.5 6.5 0 1 1-13 0 6.5 6.5 0 0 1 13 0z M20 20l-4.2-4.2")

    private val Up = glyph("up", "M12 19V5 M6 11l6-6 6 6", 2.2f)

    /**
     * Holds the Up instance itself, so it must stay below Up. Placed above it, this field would
     * read Up before Up is set and hold null.
     */
    private val Send: ImageVector = Up

    private val Down = glyph("down", "M12 5v14 M6 13l6 6 6-6", 2.2f)

    private val Left = glyph("left", "M19 12H5 M11 6l-6 6 6 6", 2.2f)

    private val Right = glyph("right", "M5 12h14 M13 6l6 6-6 6", 2.2f)

    private val Plus = glyph("plus", "M12 5v14 M5 12h14")

    private val Chevron = glyph("chevron", "M7 10l5 5 5-5", 2.2f)

    /**
     * Two short arrows point inward toward the middle line at y 12, one from above ending at 9 and
     * one from below ending at 15.
     */
    private val Compacted = glyph("compacted", "M12 3.5v5.5 M8.5 6l3.5 3 3.5-3 M12 20.5V15 M8.5 18l3.5-3 3.5 3 M5 12h14")

    /**
     * A closed square outline from 7.5 to 16.5 on both axes, 9 units wide.
     */
    private val Stopped = glyph("stopped", "M7.5 7.5h9v9h-9z")

    // Three dots, drawn with an extra-heavy stroke so they read as filled points.
    private val More = glyph("more", "M5.5 12h.01 M12 12h.01 M18.5 12h.01", 3.3000002f)
}
