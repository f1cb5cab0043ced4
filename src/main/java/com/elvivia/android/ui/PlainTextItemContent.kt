/*
 * Draws one numbered row of a plain-text lazy list: a right-aligned line number, then the line's
 * text. The row whose index equals at is highlighted, and its number is drawn in the main text
 * colour instead of the tertiary one.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

class PlainTextItemContent(
    private val items: List<String>,
    private val at: Int?,
    private val tokens: Tokens.Colors,
    private val numbers: Int,
    private val side: Float,
    private val style: TextStyle,
    private val sideways: ScrollState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val line = items[i]
        // With no at, -1 matches no row index, so no row is highlighted.
        val active = at ?: -1
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (i == active) tokens.hover else Color.Transparent),
            verticalAlignment = Alignment.Top,
        ) {
            // Padded to numbers characters so the numbers line up. With numbers 3, row index 4
            // shows as "  5", and a longer number is not cut.
            val number = (i + 1).toString().padStart(numbers, ' ')
            val numberColor = if (i == active) tokens.text else tokens.tertiary
            Text(
                text = number,
                style = style,
                color = numberColor,
                modifier = Modifier.padding(start = side.dp, end = 12.dp),
            )
            // Every row shares the same sideways state, so all lines scroll sideways together
            // while the numbers stay in place.
            Text(
                text = line,
                style = style,
                color = tokens.text,
                modifier = Modifier.weight(1f).horizontalScroll(sideways).padding(end = side.dp),
            )
        }
    }
}
