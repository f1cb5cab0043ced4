package com.elvivia.android.arrangement

// What the agent is doing: the spinner's verb, its token count and the other counts beside it.
data class Doing(val verb: String, val tokens: String? = null, val more: List<String> = emptyList())

// At the prompt, read what the agent is doing from its last spinner line (if it is).
private const val SPINNERS = "·✢✳✶✻✽"
private val claudeLine = Regex("""^(.+?)…\s*(?:\((.*)\))?$""")
private val codexLine = Regex("""^•\s+([^(•]+?)\s+\((.*esc to interrupt.*)\)$""")
fun doingOn(screen: String): Doing? {
    for (line in screen.lines().asReversed()) {
        val text = line.trim().trimEnd('│').trim()
        val claude = claudeDoing(text); if (claude != null) return claude
        codexLine.find(text)?.let { return doing(it.groupValues[1], it.groupValues[2], "•") }
    }
    return null
}
private fun claudeDoing(line: String): Doing? {
    val next = line.firstOrNull()?.takeIf { it in SPINNERS }?.let { line.getOrNull(1) } ?: return null
    if (next != ' ') return null
    val match = claudeLine.find(line.substring(1).trim()) ?: return null; return doing(match.groupValues[1], match.groupValues[2], "·")
}
private val elapsed = Regex("""(\d+h\s*)?(\d+m\s*)?\d+s""")
private fun doing(verb: String, counts: String, sep: String): Doing {
    val more = mutableListOf<String>(); var tokens: String? = null
    for (part in counts.split(sep).map { it.trim() }) {
        if (part.isEmpty() || elapsed.matches(part) || "esc to interrupt" in part) continue
        if ("tokens" in part) tokens = part else more.add(part)
    }
    return Doing(verb.trim(), tokens, more)
}
