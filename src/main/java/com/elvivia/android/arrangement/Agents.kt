package com.elvivia.android.arrangement

import com.elvivia.android.core.Terminal

// Which terminals run a coding agent, which agent, and what state it's in.
// A shell in front means the pane returned to the prompt, so it is not an agent.

/** Agents we recognize as CLIs, in display spelling. */
private val agentNames: Map<String, String> = mapOf(
    "claude" to "Claude",
    "codex" to "Codex",
    "gemini" to "Gemini",
    "opencode" to "OpenCode",
    "amp" to "Amp",
    "aider" to "Aider",
    "goose" to "Goose",
    "crush" to "Crush",
    "cursor-agent" to "Cursor",
    "copilot" to "Copilot",
    "qwen" to "Qwen",
    "droid" to "Droid",
    "kimi" to "Kimi",
    "pi" to "pi"
)

private val knownAgents: Set<String> = agentNames.keys

/** Human word for a recognized agent program ("claude" -> "Claude"). Unknowns pass through. */
fun agentWord(program: String): String = agentNames[program] ?: program

/** Login (leading '-') or '.exe' is stripped during matching. */
private val shells: List<String> = listOf(
    "zsh", "bash", "fish", "sh", "dash", "ksh", "tcsh",
    "nu", "pwsh", "powershell", "cmd", "xonsh", "elvish"
)

fun isShell(name: String): Boolean {
    // Case is ignored, so "-ZSH" and "bash.exe" both count as shells.
    val clean = name.lowercase().removePrefix("-").removeSuffix(".exe")
    return clean in shells
}

/** True when the terminal's shell is the front command, meaning no agent is running. */
fun shellInFront(t: Terminal): Boolean =
    t.foreground?.let { isShell(it.name) } ?: false

/**
 * The agent running in this terminal - the Herdr-reported app name when it exists,
 * the command name for an unrecognized agent we still chose to surface, null otherwise.
 */
fun agentName(t: Terminal): String? {
    // This is checked before the reported name, so a pane back at its prompt is never listed, even
    // with a status app.
    if (shellInFront(t)) return null
    // The reported name wins, recognized CLI second, anything from a terminal that reported at all last.
    t.status?.app?.takeIf { it.isNotEmpty() }?.let { return it }
    // A terminal that reported but has no foreground command is still listed, as "agent".
    val fg = t.foreground ?: return if (t.reported) "agent" else null
    matchAgent(fg.name)?.let { return it }
    // Interpreter-hosted agents put their real program in argv (node /path/claude).
    if (fg.name.lowercase().removeSuffix(".exe") in interpreters) {
        // argv[0] is the interpreter, and flags are skipped. Paths and scoped names are split, so
        // "node /x/@scope/claude" finds "claude".
        for (arg in fg.argv.drop(1)) {
            if (arg.startsWith("-")) continue
            for (part in arg.split('/', '\\', '@')) {
                matchAgent(part)?.let { return it }
            }
        }
    }
    // "Agent" means Herdr said an agent runs here. Surface unrecognized CLIs instead of hiding them.
    return if (t.reported) fg.name else null
}

/** The program's base name against known agents, tolerant of .exe/.js and -code/-cli suffixes. */
fun matchAgent(s: String): String? {
    // Only the last '/' segment counts, and ".exe" or ".js" is dropped, so "claude.exe" and
    // "claude.js" both give "claude".
    var base = s.lowercase().substringAfterLast('/').removeSuffix(".exe").removeSuffix(".js")
    for (agent in knownAgents) {
        // The first match in map order wins; "pi-cli" and "pi-code" also match "pi".
        if (base == agent || base.removeSuffix("-code") == agent || base.removeSuffix("-cli") == agent) {
            return agent
        }
    }
    return null
}

private val interpreters: List<String> = listOf("node", "bun", "deno", "python", "python3")

/** The agent's state when Herdr reports one, null before it has spoken. */
fun stateOf(t: Terminal): AgentState? {
    // Dead terminals and panes back at a shell give no state, even when a status remains.
    if (!t.live || shellInFront(t)) return null
    return when (t.status?.state) {
        "blocked" -> AgentState.Blocked
        "done" -> AgentState.Done
        "idle" -> AgentState.Idle
        "error" -> AgentState.Error
        "working" -> AgentState.Working
        else -> null
    }
}

/** What the agent says it is doing (its title/msg), empty when it hasn't said. */
fun statusMessage(t: Terminal): String {
    val s = t.status ?: return ""
    // An empty msg falls back to the title, and a null title gives "".
    return s.msg.ifEmpty { s.title.orEmpty() }
}

/**
 * Agent terminals among the live ones, most urgent first (rank descending, terminal
 * address ascending as the stable tie-break). Render this, do not rank.
 */
fun agents(terminals: Collection<Terminal>): List<Agent> =
    terminals.filter { it.live }
        .mapNotNull { t -> agentName(t)?.let { Agent(t, it, stateOf(t), statusMessage(t)) } }
        .sortedWith(compareByDescending<Agent> { it.state?.rank ?: 0 }.thenBy { it.terminal.address })
