package com.elvivia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.elvivia.android.core.Terminal

// Holds the pane-head parts shared by every pane, so each pane only supplies its terminal and focus.
internal class Head(val clock: State<Long>, val onSwitcher: ((String) -> Unit)?, val more: @Composable (Terminal?) -> Unit) {
    /**
     * The switcher action exists only when onSwitcher and term are both set. It focuses this pane,
     * then opens the terminal's address.
     */
    @Composable
    fun Of(term: Terminal?, focused: Boolean, onFocus: () -> Unit) =
        PaneHead(term, focused, clock, onFocus, onSwitcher?.let { open -> term?.let { { onFocus(); open(it.address) } } }) { more(term) }
}
