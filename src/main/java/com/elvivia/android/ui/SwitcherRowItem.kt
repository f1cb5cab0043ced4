package com.elvivia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.elvivia.android.app.AppModel
import com.elvivia.android.arrangement.SwitcherGroup
import com.elvivia.android.arrangement.SwitcherRow

/**
 * One switcher row of the herd list: the terminal row, with row options for
 * rows in the group that needs you.
 */
internal class SwitcherRowItem(
    private val items: List<SwitcherRow>,
    private val model: AppModel,
    private val clock: State<Long>,
    private val selected: String,
    private val onOpen: (String) -> Unit,
    private val screens: State<Map<String, String>>,
    private val group: SwitcherGroup,
    private val held: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The address keys both the screens lookup and the held set below.
        val address = row.card.terminal.address
        val destination = Destination.terminal(address)
        SpentWhenSeen(model, row.card)
        // The click action is remembered per onOpen and destination, so it keeps the same instance
        // across recompositions until either changes.
        TerminalRow(
            card = row.card,
            sub = subOf(row, screens.value[address]),
            clock = clock,
            height = 56.dp,
            selected = selected == destination,
            onOpen = remember(onOpen, destination) { OpenDestinationAction(onOpen, destination) },
        ) {
            // Only rows in the NeedsYou group get options; other groups show a plain row.
            if (group == SwitcherGroup.NeedsYou) {
                RowOptions(
                    model = model,
                    terminal = row.card.terminal,
                    program = screens.value[address],
                    watching = address in held.value,
                )
            }
        }
    }
}
