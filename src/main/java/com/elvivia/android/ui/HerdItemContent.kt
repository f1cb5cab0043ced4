package com.elvivia.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.elvivia.android.arrangement.HerdCard
import com.elvivia.android.arrangement.Tab

// One row per tab. The subtitle lists the distinct programs running in the tab's panes, and the
// row counts as selected when its destination is the selected one.
internal fun LazyListScope.herdTabRows(
    items: List<Pair<Tab, HerdCard>>,
    clock: State<Long>,
    selected: String?,
    onOpen: (String) -> Unit,
    cards: Map<String, HerdCard>,
    phone: Boolean,
) {
    items(items) { (tab, card) ->
        val destination = Destination.tab(tab.key)
        // Panes whose terminal has no card are dropped, and repeats keep first-seen order: sh, sh,
        // vim gives "sh · vim"; no match gives an empty subtitle.
        val programs = tab.root.leaves
            .mapNotNull { leaf -> cards[leaf.terminal]?.program }
            .distinct()
            .joinToString(" \u00b7 ")
        // Keyed on both, so the row keeps the same lambda across recompositions until either
        // changes.
        val open = remember(onOpen, destination) { { onOpen(destination) } }
        TerminalRow(
            card,
            programs,
            clock,
            56.dp,
            selected == destination,
            open,
            tab.title,
            { if (!phone) LayoutMap(tab.root, card.terminal.address, mini = true) },
        )
    }
}
