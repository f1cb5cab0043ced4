package com.elvivia.android.arrangement

import com.elvivia.android.core.Terminal

/**
 * One live terminal rendered as a card. `corner` is the detection badge, `null` when the card
 * has nothing to report (Idle, or Done while the terminal is not in the attention set).
 */
data class HerdCard(
    val terminal: Terminal,
    val title: String,
    val program: String,
    val state: AgentState?,
    val corner: AgentState?,
) {
    /** When the card's state began, or `null` when the terminal has no status. */
    val since: Long? get() = terminal.statusMs.takeIf { terminal.status != null }
}
