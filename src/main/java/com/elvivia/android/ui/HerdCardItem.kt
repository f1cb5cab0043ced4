/*
 * Renders one lazy-list row per herd card: the card's terminal becomes a 56dp row showing its
 * program, marked selected when its destination matches and opening that destination on click.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.elvivia.android.arrangement.HerdCard

/**
 * One herd card row of the herd list, showing the card's program.
 */
internal class HerdCardItem(
    private val items: List<HerdCard>,
    private val clock: State<Long>,
    private val selected: String,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index]
        val destination = Destination.terminal(card.terminal.address)
        // The click action is remembered per onOpen and destination, so recompositions reuse one
        // instance until either changes.
        TerminalRow(
            card = card,
            sub = card.program,
            clock = clock,
            height = 56.dp,
            selected = selected == destination,
            onOpen = remember(onOpen, destination) { OpenDestinationAction(onOpen, destination) },
        )
    }
}
