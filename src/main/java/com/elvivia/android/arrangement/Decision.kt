package com.elvivia.android.arrangement

import com.elvivia.android.core.Status
import com.elvivia.android.core.Terminal

/**
 * The controls rendered over the terminal for a question the agent asked.
 * @property question the prompt the agent asked
 * @property options the answers, numbered as the keys that pick them
 * @property about optional context lines
 */
data class Decision(
    val question: String,
    val options: List<Option>,
    val about: List<String> = emptyList()
) {
    /** Whether any option carries a check box. */
    val boxes: Boolean get() = options.any { it.box != null }
}

const val ESC = "esc"
const val NEXT = "right"

// How many lines of the prose above the options the card's body shows.
private const val ABOUT_LINES = 2
internal const val LABEL_LENGTH = 24
private const val ALWAYS = "Always"

private val always = Regex("""(?i)^yes, allow all\b.*\bthis session\b""")
private val optionLine = Regex("""^\s*(?:[❯›>]\s*)?(\d+)\.\s+(.*?)\s*$""")
private val divider = Regex("""\s*[─━═-]+\s*""")

// The checkbox mark a checklist option starts with; group 1 is blank when the box is unchecked.
private val checkbox = Regex("""^\[(.)\]\s*""")
private val freeText = Regex("""(?i)^(type something\.?|chat about this)$""")
private val marked = Regex("""^\s*[❯›>]""")

// The sheet's buttons: a leading choice that declines with Esc, then the options. A checklist ends with a `Next`
// button; otherwise declining options are left out and highlighted ones come last as primary.
fun choices(decision: Decision): List<Choice> {
    if (decision.options.isEmpty()) return emptyList()
    if (decision.boxes) return listOf(Choice("No", ESC, false)) + decision.options.map { Choice(listOfNotNull(it.box?.mark, it.text).joinToString(" "), it.keys, false) } + Choice("Next", NEXT, true)
    val real = decision.options.filter { !it.declines }
    val primary = mutableListOf<Option>()
    val rest = mutableListOf<Option>()
    for (option in real) (if (option.highlighted) { primary.add(option) } else { rest.add(option) })
    return listOf(Choice("No", ESC, false)) + rest.map { Choice(buttonText(it.text), it.keys, false) } + primary.map { Choice(buttonText(it.text), it.keys, true) }
}

private fun buttonText(text: String) = if (always.containsMatchIn(text)) ALWAYS else text

fun rowOptions(choices: List<Choice>): List<Choice> =
    if (choices.any { it.key == NEXT }) emptyList() else choices.filter { it.declines || it.primary || it.label == ALWAYS }

fun sheetLabel(choice: Choice): String = if (choice.primary && choice.label == "Yes") "Yes, apply" else choice.label

// What the agent wants: the screen's question for a question status, else the status message.
fun wants(status: Status?, decision: Decision): String {
    if (status?.kind == "question" && decision.question.isNotEmpty()) return decision.question
    return status?.msg?.takeIf { it.isNotEmpty() } ?: decision.question
}

// Reads the numbered options off a screen. Options count only inside one block numbered from 1;
// the last block holding a highlighted option wins, and the question is the last line above it
// when that line ends in `?`.
fun decision(screen: String, status: Status?): Decision {
    val lines = screen.lines()
    var block: MutableList<Pair<Int, Option>> = mutableListOf()
    var active: MutableList<Pair<Int, Option>> = mutableListOf()
    fun end() { if (block.any { it.second.highlighted }) { active = block }; block = mutableListOf() }
    var depth = 0
    for ((index, raw) in lines.withIndex()) {
        val match = optionLine.find(raw)
        val number = match?.groupValues?.get(1)?.toIntOrNull()
        val start = match?.groups?.get(1)?.range?.first ?: (raw.length - raw.trimStart().length)
        if (block.isNotEmpty()) {
            // Deeper-indented, blank and divider lines stay inside the open block.
            if (start > depth || raw.isBlank() || divider.matches(raw)) continue
            if (match != null && number != null && number == block.size + 1) { block.add(index to Option(number, match.groupValues[2], marked.containsMatchIn(raw))); continue }
            end()
        }
        if (match != null && number != null && number == 1) { block.add(index to Option(number, match.groupValues[2], marked.containsMatchIn(raw))); depth = start }
    }
    end()
    val first = active.firstOrNull()
    val cut = first?.first ?: lines.size
    val above = lines.subList(0, cut)
    val about = above.asReversed().firstOrNull { it.trim().isNotEmpty() }?.trim()
    return Decision((if (about != null && about.endsWith("?")) about else null)?.takeIf { it.isNotEmpty() } ?: status?.msg?.takeIf { it.isNotEmpty() } ?: status?.title ?: "", active.map { boxed(it.second) }.filterNot { it.text.matches(freeText) }, if (active.isEmpty()) emptyList() else paragraphAbove(lines.subList(0, cut), ABOUT_LINES))
}

// Strips a leading checkbox mark from the option's text and records whether it is checked.
private fun boxed(option: Option): Option {
    val match = checkbox.find(option.text) ?: return option
    return option.copy(text = option.text.substring(match.value.length), box = if (match.groupValues[1] == " ") Box.Unchecked else Box.Checked)
}

// The decision a blocked agent's screen asks for, or null when the agent isn't blocked.
fun asks(t: Terminal, screen: String?): Decision? = when {
    stateOf(t) == AgentState.Blocked -> decision(screen ?: "", t.status)
    else -> null
}

// Drops trailing blank lines, then splits into everything before the last paragraph and that paragraph.
private fun lastParagraph(lines: List<String>): Pair<List<String>, List<String>> {
    val end = if (lines.isEmpty() || lines.indexOfLast { it.isNotBlank() } < 0) emptyList() else lines.subList(0, lines.indexOfLast { it.isNotBlank() } + 1)
    val start = end.indexOfLast { it.isBlank() } + 1
    return end.subList(0, start) to end.subList(start, end.size)
}
// The first `count` lines of the paragraph before the last one.
private fun paragraphAbove(lines: List<String>, count: Int) = lastParagraph(lastParagraph(lines).first).second.map { it.trimEnd() }.take(count)

// Cuts text to at most `max` chars, at the last space before the limit when there is one.
fun shorten(text: String, max: Int): String {
    if (text.length <= max) return text
    val cut = text.lastIndexOf(' ', max).let { if (it <= 0) null else it }
    return text.take(cut ?: max).trimEnd(' ', ',', '.', ':', ';') + "…"
}
