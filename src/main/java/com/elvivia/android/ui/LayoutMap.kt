package com.elvivia.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.elvivia.android.core.Axis
import com.elvivia.android.core.Pane

/** Content description of the layout map. */
const val LAYOUT_MAP = "Layout map"

// Alpha of every pane that is not focused.
private const val OTHER_PANES = 0.42f

/**
 * Lays the pane tree out in [area]: each split shares its space, less [gap], by its percent
 * (clamped to 5..95).
 */
fun mapCells(node: Pane, area: Rect, gap: Float): List<MapCell> = when (node) {
    is Pane.Leaf -> listOf(MapCell(node.terminal, area))
    is Pane.Split -> {
        // Clamping keeps each side at least 5% so no pane collapses; a percent of 0 acts as 5.
        val f = node.percent.coerceIn(5f, 95f) / 100f
        if (node.axis == Axis.Row) {
            // The gap comes off the width once before splitting: width 100, gap 3, f 0.5 gives a
            // 48.5 wide, and b runs from 51.5 to 100.
            val aW = (area.width - gap) * f
            mapCells(node.a, Rect(area.left, area.top, area.left + aW, area.bottom), gap) +
                mapCells(node.b, Rect(area.left + aW + gap, area.top, area.right, area.bottom), gap)
        } else {
            // Same arithmetic as the row case, along the height.
            val aH = (area.height - gap) * f
            mapCells(node.a, Rect(area.left, area.top, area.right, area.top + aH), gap) +
                mapCells(node.b, Rect(area.left, area.top + aH + gap, area.right, area.bottom), gap)
        }
    }
}

/**
 * Draws the arrangement tree as a minimap: the [focus] pane in the accent colour, every other
 * pane in the tertiary colour at [OTHER_PANES] alpha. [mini] draws the small list thumbnail
 * without glass; otherwise the larger map sits inside a glass chip.
 */
@Composable
fun LayoutMap(root: Pane, focus: String?, modifier: Modifier = Modifier, mini: Boolean = false) {
    val tokens = LocalTokens.current
    val gap = if (mini) 1.5.dp else 3.dp
    val corner = if (mini) 2.5.dp else 4.dp
    Box(
        modifier
            .size(if (mini) 30.dp else 74.dp, if (mini) 22.dp else 50.dp)
            .then(if (mini) Modifier else Modifier.glass(RoundedCornerShape(11.dp)).padding(5.dp))
            // The canvas carries no text, so the box says what it shows.
            .semantics { this.contentDescription = LAYOUT_MAP },
    ) {
        Canvas(Modifier.matchParentSize()) {
            val cornerPx = corner.toPx()
            // mapCells works in pixels, so the gap is converted to match the canvas size; cells
            // come back in tree order, a before b.
            for (cell in mapCells(root, Rect(Offset.Zero, size), gap.toPx())) {
                // A null focus matches no cell, so every pane is drawn dimmed.
                drawRoundRect(
                    color = if (cell.terminal == focus) tokens.accent else tokens.tertiary.copy(alpha = OTHER_PANES),
                    topLeft = cell.rect.topLeft,
                    size = Size(cell.rect.width, cell.rect.height),
                    cornerRadius = CornerRadius(cornerPx),
                )
            }
        }
    }
}
