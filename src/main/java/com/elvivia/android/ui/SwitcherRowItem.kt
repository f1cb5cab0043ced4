package com.elvivia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvivia.android.app.AppModel
import com.elvivia.android.arrangement.HerdCard
import com.elvivia.android.arrangement.SwitcherGroup
import com.elvivia.android.arrangement.SwitcherRow
import com.elvivia.android.arrangement.asks
import com.elvivia.android.arrangement.choices
import com.elvivia.android.arrangement.rowOptions
import com.elvivia.android.arrangement.wants
import com.elvivia.android.core.Terminal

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
                    screen = screens.value[address],
                    watching = address in held.value,
                )
            }
        }
    }
}

/** A row's second line: what a waiting agent asks, read off its [screen], else where it works. */
internal fun subOf(row: SwitcherRow, screen: String?): String {
    val terminal = row.card.terminal
    return asks(terminal, screen)?.let { wants(terminal.status, it) }?.takeIf { it.isNotEmpty() } ?: row.place
}

/** Spends the attention mark of a card that has been on screen, once it leaves. */
@Composable
internal fun SpentWhenSeen(model: AppModel, card: HerdCard) {
    // Only a card showing a mark has one to spend.
    val address = rememberUpdatedState(card.terminal.address.takeIf { card.corner != null })
    DisposableEffect(model) { SpentWhenSeenEffect(model, address) }
}

/**
 * The answers a waiting agent's row offers (see [rowOptions]), read off its [screen]; while
 * [watching] a press is held, so they dim and take no press.
 */
@Composable
internal fun RowOptions(model: AppModel, terminal: Terminal, screen: String?, watching: Boolean) {
    val shown = asks(terminal, screen) ?: return
    val tokens = LocalTokens.current
    Row(Modifier.alpha(if (watching) 0.5f else 1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (choice in rowOptions(choices(shown))) {
            Pill(false, { if (!watching) model.press(terminal.address, shown, choice) }, 10.dp, 5.dp, outlined = true) {
                Text(choice.label, color = if (choice.primary) tokens.accentInk else tokens.text, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}
