package com.elvivia.android.arrangement

import com.elvivia.android.chat.Message
import com.elvivia.android.core.LABEL_TAB
import com.elvivia.android.core.Terminal

/** The program name used when nothing else names one. */
const val SHELL = "shell"

/**
 * What a pill calls a terminal. A shell in front is titled plainly; otherwise a title set by the
 * running program wins unless it merely names that program, then the status title, then the plain title.
 */
fun taskTitle(t: Terminal?): String {
    t ?: return "terminal"
    // A shell in front is titled plainly, not by what it last printed.
    if (t.foreground?.name?.let(::isShell) == true) return plainTitle(t)
    val task = unmarked(t.title)
    // A program-set title that only names the program says nothing new, so the status title is
    // tried next.
    if (programTitled(t) && !merelyNames(t, task)) return task
    t.status?.title?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    return plainTitle(t)
}

/**
 * The program a terminal runs: the agent (by its matched name when known), else the foreground
 * process without a login dash, else a shell.
 */
fun programOf(t: Terminal): String = agentName(t)?.let { matchAgent(it) ?: it }
    ?: t.foreground?.name?.takeIf { it.isNotEmpty() }?.removePrefix("-")
    ?: SHELL

/** True when the title is non-blank and a foreground program or agent could have set it. */
private fun programTitled(t: Terminal): Boolean =
    t.title.isNotBlank() && (t.foreground != null || agentName(t) != null)

/**
 * True when the title names which program the pane runs rather than what it is doing: it is empty,
 * the address, a path, or a program name, optionally followed by "code" or "cli".
 */
private fun merelyNames(t: Terminal, title: String): Boolean {
    val said = bareWords(title)
    // A title that reduces to the same words as the address is only the terminal's name.
    if (said.isEmpty() || said == bareWords(t.address) || isPath(title)) return true
    val names = listOfNotNull(agentName(t), programOf(t), t.status?.app, t.foreground?.name)
        .filter { it.isNotEmpty() }.map(::bareWords)
    // "Vim_CLI" reduces to "vim cli", which matches the program name "vim".
    return names.any { said == it || said == "$it code" || said == "$it cli" }
}

/** Lowercase words of [s], with dashes and underscores as spaces and outer punctuation dropped. */
private fun bareWords(s: String): String =
    trim(s.lowercase().map { if (it == '-' || it == '_') ' ' else it }.joinToString("")) { !Character.isLetterOrDigit(it) }
        .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

/** Strips whitespace and symbols, such as status glyphs, from both ends of a title. */
private fun unmarked(title: String): String =
    trim(title) { Character.isWhitespace(it) || Character.getType(it) == Character.OTHER_SYMBOL.toInt() }

/** Drops code points matching [drop] from both ends of [s]. */
private fun trim(s: String, drop: (Int) -> Boolean): String {
    // Works on code points, so a glyph outside the BMP is never cut in half.
    val points = s.codePoints().toArray()
    var start = 0
    var end = points.size
    // A string whose code points are all dropped becomes empty.
    while (start < end && drop(points[start])) start++
    while (end > start && drop(points[end - 1])) end--
    return String(points, start, end - start)
}

/**
 * Drive paths such as "C:\" or "C:/" count as paths too.
 */
private fun isPath(s: String) =
    listOf("/", "~", "./", "../").any(s::startsWith) ||
        s.length >= 3 && s[0].isLetter() && s[1] == ':' && (s[2] == '\\' || s[2] == '/')

private fun plainTitle(t: Terminal): String {
    // Agent first, then a non-shell foreground program, then a shell's working directory,
    // then the raw title or the address.
    if (agentName(t) != null) return programOf(t)
    t.foreground?.let { fg ->
        if (!isShell(fg.name)) return fg.name
        // A cwd of "/" or "." names nothing, so the raw title or the address is used instead.
        fg.cwd.trimEnd('/').substringAfterLast('/').takeIf { it.isNotEmpty() && it != "." }?.let { return it }
    }
    return t.title.ifEmpty { t.address }
}

/** Who a message is from, named by the sender's tab label, prefixed with "from". */
fun Message.sender(terminals: Map<String, Terminal>): String? {
    val by = from ?: return null
    // A sender with no known terminal is named by its raw id.
    val sender = terminals[by] ?: return "from $by"
    // Without a tab label the sender is named by its task title.
    return "from ${sender.labels[LABEL_TAB].orEmpty().ifEmpty { taskTitle(sender) }}"
}
