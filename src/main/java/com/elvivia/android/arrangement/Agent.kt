package com.elvivia.android.arrangement

import com.elvivia.android.core.Terminal

/**
 * One terminal running an agent.
 *   - terminal  the terminal the agent runs in
 *   - name      human word: "Claude", "Codex" (from agentName)
 *   - state     IDLE/WORKING/DONE/ERROR/BLOCKED, null when no known state is reported
 *   - message   one line of what it says it does
 */
data class Agent(
    val terminal: Terminal,
    val name: String,
    val state: AgentState?,
    val message: String
)
