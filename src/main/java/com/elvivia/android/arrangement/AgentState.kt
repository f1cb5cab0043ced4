package com.elvivia.android.arrangement

/** A coding agent's lifecycle state, in order of how much it needs the user. */
enum class AgentState(val rank: Int, val label: String) {
    /**
     * Rank 0 is left for stateless agents, which agents() sorts last.
     */
    Idle(1, "Idle"),
    Working(2, "Working"),
    Done(3, "Done"),
    Error(4, "Error"),
    Blocked(5, "Needs you")
}
