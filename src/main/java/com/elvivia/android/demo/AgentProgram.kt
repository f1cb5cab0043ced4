package com.elvivia.android.demo

/**
 * The agent-like program on screen: the transcript above a prompt box and its footer, or above a
 * question while one is asked. The transcript can be scrolled back, and tapping the "Jump to
 * bottom" line takes the reader back to the newest text.
 */
class AgentProgram(
    lines: List<String>,
    asking: List<String>? = null,
    /** A note shown below the transcript. */
    private var working: String? = null,
) : Program() {
    private val transcript = lines.toMutableList()
    private var said: String? = null

    /** When set, a question and its options take the place of the prompt box. */
    var asking: List<String>? = asking
        private set

    /** Lines scrolled back from the newest content; 0 follows the end of the document. */
    private var scrolled = 0

    /** Adds lines to the transcript, closes the question and follows the end again. */
    fun goOn(lines: List<String>, working: String?) {
        transcript += lines
        asking = null
        this.working = working
        scrolled = 0
    }

    fun toEnd() {
        scrolled = 0
    }

    override fun redraw() = paint()

    override fun told(text: String, answer: String): String {
        transcript += listOf("", "$BOX_MARK $text", "", "⏺ $answer")
        scrolled = 0
        return paint()
    }

    override fun saying(note: String): String {
        said = note
        return paint()
    }

    fun quiet() {
        said = null
    }

    fun scroll(lines: Int) {
        scrolled = (scrolled + lines).coerceIn(0, (content().size - area()).coerceAtLeast(0))
    }

    fun jumpAt(row: Int): Boolean =
        screen().rows.getOrNull(row)?.contains(JUMP) == true

    override fun afterResize(): String = paint()

    override fun opening(): String = "$MOUSE_ON${paint()}"

    override fun resuming(): String = "$MOUSE_ON${paint()}"

    override fun text(): String =
        screen().rows.joinToString("\n") { row -> row.trimEnd() }

    fun paint(): String = buildString {
        // The cursor is hidden while the rows are drawn, each from its first column over a cleared line.
        append("\u001b[?25l")
        val drawn = screen()
        drawn.rows.forEachIndexed { index, row ->
            append("\u001b[${index + 1};1H\u001b[2K").append(styled(row))
        }
        for (row in (drawn.rows.size + 1)..rows) append("\u001b[$row;1H\u001b[2K")
        drawn.cursor?.let { (row, column) -> append("\u001b[${row + 1};${column + 1}H\u001b[?25h") }
    }

    /** The transcript and the working note, wrapped to the screen width. */
    private fun content(): List<String> {
        val now = working?.let { listOf("", it) } ?: emptyList()
        return (transcript + now).flatMap { wrapped(it, cols) }
    }

    /** The prompt box as the screen lays it out: wrapped text and a cursor parked on its last line. */
    private fun boxRows(): List<String> {
        val wide = (cols - 2).coerceAtLeast(1)
        val pieces = keys.typed.chunked(wide).ifEmpty { listOf("") }
        return pieces.mapIndexed { i, piece -> (if (i == 0) "$BOX_MARK\u00a0" else "  ") + piece }
    }

    /** The fixed bottom of the screen: the prompt box and its footer, or the question. */
    private fun bottom(): List<String> {
        asking?.let { lines ->
            return listOf("") + lines.flatMap { wrapped(it, cols) } + listOfNotNull(said)
        }
        val rule = "─".repeat(cols)
        return listOf(rule) + boxRows() + rule + (said ?: FOOT)
    }

    private fun area(): Int = (rows - bottom().size).coerceAtLeast(1)

    private fun screen(): Drawn {
        val all = content()
        val bot = bottom()
        val area = area()
        scrolled = scrolled.coerceAtMost((all.size - area).coerceAtLeast(0))
        val end = all.size - scrolled
        val shown = all.subList((end - area).coerceAtLeast(0), end).toMutableList()
        if (scrolled > 0 && shown.size >= JUMP_ROWS) {
            val pad = " ".repeat(((cols - JUMP.length) / 2).coerceAtLeast(0))
            shown[shown.size - 2] = pad + JUMP
            shown[shown.size - 1] = ""
        }
        val cursor = if (asking != null) null
        else shown.size + boxRows().size to boxRows().last().length
        return Drawn(shown + bot, cursor)
    }

    private class Drawn(val rows: List<String>, val cursor: Pair<Int, Int>?)

    private fun styled(row: String): String = when {
        row.startsWith(BOX_MARK) -> "$DIM$BOX_MARK$PLAIN${row.drop(1)}"
        row.startsWith("  ⎿") || row.startsWith(MODES) || row == FOOT || row.startsWith("✻") ->
            "$DIM$row$PLAIN"
        row.startsWith("     + ") -> "$GREEN$row$PLAIN"
        else -> row
    }

    private companion object {
        const val JUMP = "Jump to bottom (click) ↓"
        const val JUMP_ROWS = 2
        const val FOOT = "  ? for shortcuts"
        /** Claude Code's prompt mark, at the start of the prompt box and of each message sent. */
        const val BOX_MARK = "❯"
        /** The start of the footer line that names the permission mode. */
        const val MODES = "  ⏵⏵"
        /** Mouse reports in SGR form, bracketed paste and focus reports. */
        const val MOUSE_ON = "\u001b[?1000h\u001b[?1006h\u001b[?2004h\u001b[?1004h"
        const val DIM = "\u001b[2m"
        const val GREEN = "\u001b[32m"
        const val PLAIN = "\u001b[0m"
    }
}
