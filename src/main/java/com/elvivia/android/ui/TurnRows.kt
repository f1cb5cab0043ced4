package com.elvivia.android.ui

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import com.elvivia.android.changes.Line
import com.elvivia.android.chat.Edit
import com.elvivia.android.chat.Entry
import com.elvivia.android.chat.Event
import com.elvivia.android.chat.Says
import com.elvivia.android.chat.Step
import com.elvivia.android.chat.StepKind
import com.elvivia.android.chat.Subagent
import com.elvivia.android.chat.Tool
import com.elvivia.android.chat.Turn
import com.elvivia.android.chat.duration
import com.elvivia.android.chat.failed
import com.elvivia.android.chat.kindOf
import com.elvivia.android.chat.printedOf
import com.elvivia.android.chat.subagentTask
import com.elvivia.android.chat.tokenCount

internal const val CODE = "code:"        // code-chip id prefix
internal const val CHIP_MAX = 40        // longest inline code shown as a chip
const val OUTPUT_LINES = 3              // output lines a closed call shows

internal val withBody = setOf(StepKind.Thought, StepKind.Said, StepKind.Note)

/** One call's closed summary: a run's nonzero exit or a line count, with the first
 *  [OUTPUT_LINES] lines of a run's output and the count of the rest. */
fun callOf(e: Entry, tool: Tool, summary: String): Piece.Call {
    tool.subagent?.let { return subagentCall(e, tool, it, summary) }
    val result = tool.result
    // At most OUTPUT_LINES of the call's output lines, enough to show what came back.
    val kind = kindOf(tool)
    // Only a run shows output lines; other kinds show none.
    val shown = if (result != null && kind == StepKind.Ran) printedOf(tool) else ""
    // A nonzero exit wins. Otherwise a run counts its printed lines and other calls count their
    // raw result. It is null until a result arrives.
    val exit = if (result != null) exited(tool) ?: lineCount(if (kind == StepKind.Ran) shown else result) else null
    val lines = linesOf(shown)
    return Piece.Call(e, summary, exit, failed(tool),
        output = lines.take(OUTPUT_LINES), more = (lines.size - OUTPUT_LINES).coerceAtLeast(0))
}

/** A subagent's call row: its status or duration, its type ("Agent" when unnamed) and task, its
 *  token and call counts joined with middots, and its report when it has one. */
private fun subagentCall(e: Entry, tool: Tool, s: Subagent, summary: String): Piece.Call {
    // A missing status counts as still running.
    val exit = when (s.status ?: Subagent.Status.Running) {
        Subagent.Status.Running -> null              // still working
        // Finished normally: its duration when one was recorded, else empty.
        Subagent.Status.Completed -> s.durationMs?.let(::duration) ?: ""
        Subagent.Status.Failed -> "failed"
        Subagent.Status.Killed -> "stopped"
    }
    val meta = listOfNotNull(
        s.tokens?.let { "${tokenCount(it)} tokens" },
        s.calls?.let { if (it == 1) "1 call" else "$it calls" }).joinToString(" · ").ifEmpty { null }
    return Piece.Call(e, summary, exit, failed(tool), emptyList(), 0,
        chip = s.type?.takeIf { it.isNotEmpty() } ?: "Agent", task = subagentTask(tool),
        used = meta, report = s.report?.takeIf { it.isNotBlank() })
}

/** An exit code worth showing — only a nonzero one. */
internal fun exited(tool: Tool): String? = tool.exitCode?.takeIf { it != 0 }?.let { "Exited $it" }

/** The lines of [text] with tabs expanded and trailing whitespace dropped; none when blank. */
private fun linesOf(text: String): List<String> {
    val s = expanded(text).trimEnd()
    // Blank text yields no lines, so nothing is shown and nothing counted as hidden.
    return if (s.isBlank()) emptyList() else s.lines()
}

/** Expand tabs to 8-column stops before any line is shown, so shell output keeps its alignment. */
fun expanded(text: String): String {
    if ('\t' !in text) return text
    val out = StringBuilder(text.length + 8)
    var col = 0
    for (ch in text) when (ch) {
        '\t' -> repeat(TAB_STOP - col % TAB_STOP) { out.append(' '); col++ }
        '\n' -> { out.append(ch); col = 0 }
        else -> { out.append(ch); col++ }
    }
    return out.toString()
}

private const val TAB_STOP = 8             // a terminal's default stops: every 8th column

internal const val DIFF_LINES = 12     // diff lines shown while the edits are closed

/** The edits' diff lines shown within one budget of [DIFF_LINES] lines shared by all edits
 *  (unbounded when [open]), and the count of lines it hides. */
fun diffShown(edits: List<Edit>, open: Boolean): Pair<List<List<Line>>, Int> {
    var budget = if (open) Int.MAX_VALUE else DIFF_LINES
    // One budget is shared across the edits. Closed edits of 5 and 10 lines show 5 and then 7,
    // hiding 3. Once the budget reaches 0, later edits show none.
    val shown = edits.map { edit -> edit.lines.take(budget).also { budget -= it.size } }
    val hidden = edits.sumOf { it.lines.size } - shown.sumOf { it.size }
    return shown to hidden
}

/** A task's text: the collapsed view keeps three lines, [whole] keeps all; the remainder is the
 *  count of lines left out. */
fun taskShown(task: String, whole: Boolean): Pair<String, Int> {
    val lines = linesOf(task)
    val shown = if (whole) lines else lines.take(OUTPUT_LINES)
    return shown.joinToString("\n") to (lines.size - shown.size)
}

/** A call's full printed output to open, once it has a result. */
fun openedResult(tool: Tool): String? = if (tool.result != null) printedOf(tool) else null

const val RESULT_LINES = 200

/** A call's opened body: the first [RESULT_LINES] lines are kept, and the remainder is the count
 *  of lines beyond them. */
fun resultShown(result: String): Pair<String, Int> {
    val lines = linesOf(result)
    // With fewer than RESULT_LINES lines the difference is negative, so it is clamped to 0.
    return lines.take(RESULT_LINES).joinToString("\n") to (lines.size - RESULT_LINES).coerceAtLeast(0)
}

fun moreLines(n: Int): String = if (n == 1) "+1 line" else "+$n lines"

/**
 * Compares the message and each entry by identity, so a turn draws differently only when one of
 * them is a new object.
 */
internal fun Turn.drawsAs(turn: Turn): Boolean =
    message === turn.message && cut == turn.cut && later == turn.later && entries.sameAs(turn.entries)

internal fun Step.drawsAs(step: Step): Boolean =
    kind == step.kind && entries.sameAs(step.entries) &&
        (next == null) == (step.next == null) && next?.at == step.next?.at &&
        after == step.after

private fun List<Entry>.sameAs(other: List<Entry>): Boolean =
    size == other.size && indices.all { this[it] === other[it] }

fun rowsOf(
    turns: List<TurnView>,
    folds: Folds,
    working: Boolean,
    asking: Boolean,
    clock: (Long) -> String,
): List<Row> {
    val rows = mutableListOf<Row>()
    for (view in turns) {
        val turn = view.turn
        view.message?.let { rows.add(Row.User(it)) }
        val done = turn.finished(working)
        val summary = turn.foldLine(working, clock)
        val fold = summary?.let { Row.Fold(turn, it, !folds.folded(turn)) }
        fold?.let { rows.add(it) }
        // A turn's body shows while it runs, when it has no fold line, or when its fold is open.
        val shows = !done || fold == null || fold.open
        // Events, grouped by the step they come before.
        val events = mutableMapOf<Int?, MutableList<Piece.Event>>()
        // Events pair with their views by position; any surplus on the longer list is dropped.
        for ((ev, piece) in turn.events.zip(view.events)) {
            events.getOrPut(ev.beforeStep) { mutableListOf() }.add(piece)
        }
        // A folded turn still shows its compaction events.
        fun eventsBefore(step: Int) {
            for (ev in events[step].orEmpty().filter { shows || it.entry.event?.kind == Event.Kind.Compacted }) {
                rows.add(Row.Event(ev))
            }
        }
        val appended = mutableSetOf<Entry>()
        // A Cut row appears only when the body shows and has steps.
        if (shows && turn.cut && view.steps.isNotEmpty()) rows.add(Row.Cut(turn.key))
        for ((i, sv) in view.steps.withIndex()) {
            eventsBefore(i)
            if (!shows) continue
            if (sv.step.kind == StepKind.Image) {
                // Images of an unfinished turn show at their step. They are recorded in appended
                // so the end-of-turn pass doesn't repeat them. A finished turn shows all its
                // images at the end instead.
                if (!done) { for (entry in sv.step.entries) { rows.add(Row.Image(entry)); appended.add(entry) } }
                continue
            }
            // While the last step runs and a question waits, its last call or edit stays a row of its own.
            val now = !done && i == view.steps.lastIndex && sv.step.running
            val waiting =
                sv.pieces.lastOrNull()?.takeIf { now && asking && (it is Piece.Changed || it is Piece.Call) }
            // The step line shows as a running call only while no question waits.
            val line = Row.StepLine(sv, now && !asking && sv.step.runsCall, Row.keyOf(sv.step) in folds.opened)
            rows.add(line)
            // A step line that opens replaces its pieces: the body shows when open, and nothing
            // shows when closed.
            if (!line.opens) {
                for (piece in sv.pieces) {
                    when {
                        // The waiting check comes first, so that piece becomes a Waited row and
                        // never also a Call or Edit row.
                        piece === waiting -> rows.add(Row.Waited(piece))
                        piece is Piece.Call -> rows.add(Row.Call(piece, Row.keyOf(piece) in folds.opened))
                        piece is Piece.Changed ->
                            rows.add(Row.Edit(piece, Row.keyOf(piece) in folds.opened))
                    }
                }
            } else if (line.open) {
                rows.add(Row.StepBody(sv))
            }
        }
        // Events keyed to one past the last step come after all steps.
        eventsBefore(view.steps.size)
        view.answer?.let { rows.add(Row.Answer(it)) }
        for (ev in view.closing) {
            if (shows || ev.entry.event?.kind == Event.Kind.Compacted) rows.add(Row.Event(ev))
        }
        for (entry in turn.images.filter { it !in appended }) rows.add(Row.Image(entry))
        if (done && turn.changes.isNotEmpty()) rows.add(Row.Changes(turn.key, turn.changes))
    }
    // The live row closes the list unless a question is pending.
    if (!asking && (turns.isNotEmpty() || working)) rows.add(Row.Live)
    return rows
}

/** Rows that sit close together as one run of operations. */
private val Row.grouped get() = this is Row.Fold || this is Row.Cut || this is Row.StepLine ||
    this is Row.Call || this is Row.Event || this is Row.Live

/** The gap above each row, decided by the row and the one before it. */
fun gapsOf(rows: List<Row>): List<Float> = rows.mapIndexed { i, row ->
    val prev = rows.getOrNull(i - 1)
    when {
        // The order matters: a prompt's 24 wins over every rule below it.
        prev == null -> 0f                                  // first row
        row is Row.User -> 24f                              // a prompt opens a turn
        row is Row.StepBody || row is Row.Edit -> 4f        // a body or an edit follows closely
        prev is Row.Edit && row.grouped -> 4f
        // Folds, calls, events and the live row form one run.
        !row.grouped || !prev.grouped -> 8f
        else -> 0f
    }
}

/** The first visible row still present: its index counted from the end of [rows] plus [lead],
 *  and its offset negated; null when none remains. */
fun keptPlace(visible: List<Pair<Any, Int>>, rows: List<Row>, lead: Int): Pair<Int, Int>? {
    // Counting from the end keeps a row's index unchanged when rows are added before it. With a
    // repeated key, the row nearest the start wins.
    val index = rows.asReversed().withIndex().associate { (index, row) -> row.key to index }
    for ((key, offset) in visible) {
        // The first visible key still present wins.
        index[key]?.let { return it + lead to -offset }
    }
    return null
}

fun shown(text: String, ink: Ink): List<Shown> = Says.of(text).parts.map { part ->
    when (val shape = part.shape) {
        is Says.Shape.Written -> Shown(part, styled(shape.runs, ink))
        is Says.Shape.Fence -> Shown(part, Styled(highlighted(expanded(shape.code), shape.language, ink.dark), emptyList()))
        Says.Shape.Rule -> Shown(part, Styled(AnnotatedString(""), emptyList()))
        is Says.Shape.Table -> Shown(part, Styled(AnnotatedString(""), emptyList()),
            listOf(shape.header).plus(shape.rows).map { row -> row.map { styled(it, ink) } })
    }
}

/** Inline runs as one text, each linked when it carries a target, with the inline code chips'
 *  text in chip order. */
fun styled(runs: List<Says.Run>, ink: Ink): Styled {
    val chips = mutableListOf<String>()
    val text = buildAnnotatedString {
        for (run in runs) {
            val style = SpanStyle(
                fontWeight = if (run.bold) FontWeight.SemiBold else null,
                fontStyle = if (run.italic) FontStyle.Italic else null,
            )
            // A URL wins over a file. A file target is marked with FILE_LINK so it can be told
            // apart from a web link.
            val target = run.url ?: run.file?.let { "$FILE_LINK$it" }
            if (target != null) {
                val link = LinkAnnotation.Url(target, TextLinkStyles(
                    SpanStyle(color = ink.link, textDecoration = TextDecoration.Underline)))
                pushLink(link)
                // The finally keeps each push matched by a pop even if appending throws.
                try { append(run, style, chips, ink) } finally { pop() }
            } else {
                append(run, style, chips, ink)
            }
        }
    }
    return Styled(text, chips)
}

private fun AnnotatedString.Builder.append(
    run: Says.Run, style: SpanStyle, chips: MutableList<String>, ink: Ink,
) {
    pushStyle(style)
    try {
        // A short single-line code span is a chip; a long or multi-line one is styled text instead.
        if (run.code && run.text.length <= CHIP_MAX && '\n' !in run.text) {
            // The chip id is CODE plus the chip's index in chips, taken before the add, so the
            // third chip is "code:2" and its text sits at chips[2].
            appendInlineContent("$CODE${chips.size}", run.text)
            chips.add(run.text)
        } else if (run.code) {
            pushStyle(SpanStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium,
                fontFamily = mono.fontFamily, background = ink.codeBack))
            try { append(run.text) } finally { pop() }
        } else {
            append(run.text)
        }
    } finally {
        pop()
    }
}

/** "1 line" or "N lines" for [text] without its trailing whitespace. */
private fun lineCount(text: String): String {
    // Trimming drops a trailing newline's empty line, so "a\nb\n" is 2 lines, and blank text is 0.
    val size = text.trimEnd().ifEmpty { null }?.lines()?.size ?: 0
    return if (size == 1) "1 line" else "$size lines"
}

// Link prefix for a run's file target.
const val FILE_LINK = "sampleapp-file:"
