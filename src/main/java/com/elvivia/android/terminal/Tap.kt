package com.elvivia.android.terminal

import kotlin.math.abs

/** What one tap on the terminal does. */
data class Tap(val keyboard: Boolean = false, val click: Boolean = false, val headBack: Boolean = false)

/** How many times longer than the vertical move a drag's sideways move must be to lock sideways. */
private const val SWIPE_RATIO = 1.5f

const val FLICKER_MILLIS = 500L

/** Claude Code's prompt mark at the start of its input line. */
private const val PROMPT = "\u276f"

/** The start of the rule Claude Code draws above its input line. */
private const val RULE = "\u2500\u2500\u2500"

/** The kind of screen a tap lands on, from the modes the emulator and the session report. */
fun screenKind(
    scrolledUp: Boolean,
    mouse: Boolean,
    alternate: Boolean,
    agent: Boolean,
    blocked: Boolean = false,
): ScreenKind = when {
    // Order matters: a scrolled-up view heads back whatever the modes, and a blocked session wins
    // over the agent and mouse modes.
    scrolledUp -> ScreenKind.History
    blocked -> ScreenKind.Blocked
    agent -> ScreenKind.Agent
    mouse -> ScreenKind.MouseProgram
    alternate -> ScreenKind.AlternateNoMouse
    else -> ScreenKind.Shell
}

/** What a tap does on this screen; a keyboard that is already up isn't asked for again. */
fun tapDoes(screen: ScreenKind, onInput: Boolean, keyboardUp: Boolean): Tap = when (screen) {
    ScreenKind.History -> Tap(headBack = true)
    ScreenKind.Blocked -> Tap(keyboard = true)
    // On an agent screen the tap always goes through as a click; the keyboard is asked for only
    // when the finger is on the input area.
    ScreenKind.Agent -> Tap(onInput, click = true)
    ScreenKind.MouseProgram -> Tap(click = true)
    ScreenKind.AlternateNoMouse -> Tap(keyboard = true)
    ScreenKind.Shell -> Tap(onInput)
}.let { if (keyboardUp) it.copy(keyboard = false) else it }

/** Whether a drag this far counts as sideways. */
fun locksSideways(dx: Float, dy: Float): Boolean = abs(dx) >= abs(dy) * SWIPE_RATIO

/** Whether a quick tap on this agent's screen returns to what arrived latest. */
fun tapsAsAgent(agent: String?): Boolean = agent?.lowercase()?.let { it.startsWith("claude") || it.startsWith("codex") } == true

/** The key that returns to what arrived latest once the viewer has stepped back. */
fun keyToLatest(agent: String?): String? = when {
    // Only Claude Code has such a key; Codex gets null here even though tapsAsAgent accepts it.
    agent?.lowercase()?.startsWith("claude") == true -> "\u001b[1;5F"

    else -> null
}

/**
 * Where the agent's input box begins. For Claude Code that is the last prompt line right below the rule it draws;
 * for Codex it is the last line that starts with its caret.
 */
fun inputBoxTop(agent: String?, rows: List<String>): Int? = when {
    // it > 0 keeps rows[it - 1] in range. The prompt line is the bare mark or the mark plus a
    // no-break space, so rows ["───…", "❯"] give 1.
    agent?.lowercase()?.startsWith("claude") == true -> rows.indices.lastOrNull {
        it > 0 && rows[it - 1].startsWith(RULE) && (rows[it] == PROMPT || rows[it].startsWith("$PROMPT\u00A0"))
    }

    agent?.lowercase()?.startsWith("codex") == true -> rows.indices.lastOrNull { rows[it].startsWith("› ") }

    else -> null
}

/** The row that edges the input box: the rule above Claude Code's prompt, or Codex's caret line. */
fun boxEdge(agent: String?, rows: List<String>): Int? = inputBoxTop(agent, rows)?.let { top ->
    when {
        // Never negative, since a Claude Code top is always at least 1.
        agent?.lowercase()?.startsWith("claude") == true -> top - 1 // the rule above the prompt line
        else -> top
    }
}

/**
 * Where a strip of `size` rows rests `gap` rows above the edge, or null where the edge is at or below `floor` or the
 * strip would start above `head`.
 */
fun toBottomTop(edge: Int?, head: Int, floor: Int, size: Int, gap: Int): Int? =
    edge?.takeUnless { it >= floor || it - gap - size < head }?.let { it - gap - size }

/** Whether a finger on this row is in the prompt rather than above it. */
fun onInputArea(row: Int, top: Int): Boolean = row >= top
