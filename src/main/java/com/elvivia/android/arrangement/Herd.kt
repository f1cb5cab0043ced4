package com.elvivia.android.arrangement

import com.elvivia.android.core.Terminal

// The herd, grouped: each group with its cards.
data class Herd(val groups: List<Pair<HerdGroup, List<HerdCard>>>) {
    val cards: List<HerdCard> get() = groups.flatMap { it.second }
    val agents: Int get() = groups.filter { it.first != HerdGroup.Other }.sumOf { it.second.size }
}

/**
 * Lay terminals out as a herd. Only live terminals appear.
 */
fun herd(
    terminals: Collection<Terminal>,
    arrangement: Arrangement,
    attention: Set<String>,
    machine: String,
): Herd {
    // Terminals that are not live are dropped before anything else, so they never get a card or a
    // section.
    val cards = terminals.filter { it.live }.map { terminal ->
        val state = stateOf(terminal)
        // Done is the quiet record of work that finished, an identity not an alert, unless the
        // terminal is in the attention set. Idle never gets a badge.
        val corner = if (state == AgentState.Done && terminal.address !in attention || state == AgentState.Idle) {
            null
        } else {
            state
        }
        HerdCard(terminal, taskTitle(terminal), programOf(terminal), state, corner)
    }
    // Longest in its state first, a steady order. Time in a state leads and the address breaks
    // ties, so cards without a time keep their places between renders.
    val order = compareBy<HerdCard>({ it.since ?: Long.MAX_VALUE }, { it.terminal.address })
    // Whether a terminal has an agent name decides its section first. Without one it goes to
    // Other, and its state is used only for the badge.
    val (agents, others) = cards.partition { agentName(it.terminal) != null }
    // Finished: Done first, then Error, then everything else.
    val sections = listOf(
        HerdGroup.NeedsYou to agents.filter { it.state == AgentState.Blocked }.sortedWith(order),
        HerdGroup.Working to agents.filter { it.state == AgentState.Working }.sortedWith(order),
        HerdGroup.Finished to agents
            .filter { it.state != AgentState.Blocked && it.state != AgentState.Working }
            .sortedWith(
                compareBy<HerdCard> { if (it.state == AgentState.Done) 0 else if (it.state == AgentState.Error) 1 else 2 }
                    .then(order),
            ),
        HerdGroup.Other to others.sortedWith(compareBy({ it.terminal.createdMs }, { it.terminal.address })),
    ).filter { it.second.isNotEmpty() }
    // Empty sections were filtered out above, so every returned group holds at least one card.
    return Herd(sections)
}
