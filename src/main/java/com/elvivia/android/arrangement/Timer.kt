package com.elvivia.android.arrangement

/**
 * How an agent's state reads as elapsed time since [since], or null when it does not.
 *
 * An error reads as "failed" regardless of time. Working shows a running clock; Blocked and Done
 * show a coarse age in seconds, minutes or hours.
 */
fun timer(state: AgentState?, since: Long?, now: Long): String? {
    // Checked before [since], so an error reads "failed" even with no start time.
    if (state == AgentState.Error) return "failed"
    val begun = since ?: return null
    // Clamped at zero, so a [since] later than [now] reads as no time rather than negative.
    val elapsed = ((now - begun) / 1000).coerceAtLeast(0)
    return when (state) {
        // 65 s reads "1:05"; 3725 s reads "1:02:05".
        AgentState.Working -> if (elapsed < 3600) "%d:%02d".format(elapsed / 60, elapsed % 60)
            else "%d:%02d:%02d".format(elapsed / 3600, elapsed % 3600 / 60, elapsed % 60)
        // Whole units, truncated: 119 s reads "1m", 7199 s reads "1h".
        AgentState.Blocked, AgentState.Done -> when {
            elapsed < 60 -> "${elapsed}s"
            elapsed < 3600 -> "${elapsed / 60}m"
            else -> "${elapsed / 3600}h"
        }
        else -> null
    }
}

/** The line a state is read as, or null when there is nothing to say. */
fun stateLine(state: AgentState?, since: Long?, now: Long): String? = when (state) {
    null, AgentState.Idle -> null
    AgentState.Working -> timer(state, since, now)
    // Without [since] this is null, never a bare "waiting".
    AgentState.Blocked -> timer(state, since, now)?.let { "waiting $it" }
    AgentState.Done -> "done"
    AgentState.Error -> "failed"
}
