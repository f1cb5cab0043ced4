package com.elvivia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvivia.android.changes.Line
import com.elvivia.android.chat.Edit
import com.elvivia.android.chat.Event
import com.elvivia.android.chat.FileChange
import com.elvivia.android.chat.Step
import com.elvivia.android.chat.StepKind
import com.elvivia.android.chat.Tool
import com.elvivia.android.chat.Vantage
import com.elvivia.android.chat.editVerb
import com.elvivia.android.chat.plusMinus
import com.elvivia.android.chat.relativeTo

// The chat's rows, as ChatMessageItem draws them: the person's messages, the agent's steps,
// calls, edits and events, its answers, and the cards for what waits and what changed.

private val card = RoundedCornerShape(12.dp)

/** A message the person sent: a bubble on the right, under the name of who sent it. */
@Composable
fun Mine(text: String, sender: String, at: String) {
    val tokens = LocalTokens.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        if (sender.isNotEmpty()) Text(sender, color = tokens.tertiary, fontSize = ChatType.ROW.sp)
        Text(
            text,
            Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(16.dp)).background(tokens.hover)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = tokens.text, fontSize = ChatType.PROSE.sp,
        )
    }
}

/** The line that says the turn began before what is shown. */
@Composable
fun GroupLine(onClick: () -> Unit) {
    Text(
        "⋯ earlier in this turn", Modifier.padding(start = INDENT).clickable(onClick = onClick),
        color = LocalTokens.current.tertiary, fontSize = ChatType.ROW.sp,
    )
}

/** A finished turn's summary line, which folds or unfolds its steps. */
@Composable
fun FoldLine(line: String, open: Boolean, onToggle: () -> Unit) {
    Opener(Glyphs.chevron, line, open, LocalTokens.current.tertiary, onToggle)
}

/** A step's line: what it did, what failed, and its thought while closed. [open] is null for a
 *  step with no body to open. */
@Composable
fun StepRow(step: Step, running: Boolean, open: Boolean?, thought: String?, onToggle: () -> Unit) {
    val tokens = LocalTokens.current
    val glyph = if (step.kind == StepKind.Thought) Glyphs.sparkle else Glyphs.chevron
    Column {
        Opener(glyph, step.line().replace("`", ""), open, if (running) tokens.workingInk else tokens.secondary, onToggle.takeIf { open != null })
        thought?.let {
            Text(it, Modifier.padding(start = INDENT), color = tokens.tertiary, fontSize = ChatType.ROW.sp,
                fontStyle = FontStyle.Italic, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** An opened step's body: what it said or thought. */
@Composable
fun StepBody(view: StepView) {
    Column(Modifier.padding(start = INDENT)) {
        view.pieces.forEach { piece ->
            when (piece) {
                is Piece.Said -> piece.parts.forEachIndexed { i, part -> SaidPart(part, Modifier.padding(top = saidTop(part, i == 0).dp)) }
                else -> Text(piece.entry.text.trim(), color = LocalTokens.current.secondary, fontSize = ChatType.ROW.sp)
            }
        }
    }
}

/** One tool call: its chip and summary with the outcome, a few lines of output while closed, and
 *  its whole result once open. */
@Composable
fun CallRow(call: Piece.Call, open: Boolean, onToggle: () -> Unit) {
    val tokens = LocalTokens.current
    Column(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(start = INDENT)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(call.chip, color = tokens.text, fontSize = ChatType.ROW.sp, fontWeight = FontWeight.SemiBold)
            Text(call.task ?: call.summary, Modifier.weight(1f, fill = false), color = tokens.secondary, fontSize = ChatType.ROW.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            call.outcome?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = if (call.failed) tokens.errorInk else tokens.tertiary, style = figures.copy(fontSize = ChatType.ROW.sp))
            }
        }
        call.used?.let { Text(it, color = tokens.tertiary, fontSize = ChatType.ROW.sp) }
        val tool = call.entry.tool
        val whole = if (open && tool != null) openedResult(tool) ?: call.report else null
        if (whole != null) {
            val (shown, more) = resultShown(whole)
            Output(shown.lines(), more)
        } else {
            Output(call.output, call.more)
        }
    }
}

/** Lines of output in mono, and how many more there are. */
@Composable
private fun Output(lines: List<String>, more: Int) {
    val tokens = LocalTokens.current
    if (lines.isEmpty()) return
    Column(Modifier.padding(top = 2.dp)) {
        lines.forEach { Text(it, color = tokens.secondary, style = mono.copy(fontSize = ChatType.MONO.sp), maxLines = 1, overflow = TextOverflow.Clip) }
        if (more > 0) Text(moreLines(more), color = tokens.tertiary, fontSize = ChatType.MONO.sp)
    }
}

/** A finished edit: the file and its counts, then its diff, cut short while closed. */
@Composable
fun EditRow(changed: Piece.Changed, open: Boolean, seen: Vantage, onToggle: () -> Unit) {
    val tokens = LocalTokens.current
    Column(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(start = INDENT)) {
        EditHead(changed.entry.tool, changed.edits, seen)
        changed.exited?.let { Text(it, color = tokens.errorInk, fontSize = ChatType.ROW.sp) }
        Diff(changed.edits, open)
    }
}

/** The tool's verb, the files it edits and their counts. */
@Composable
private fun EditHead(tool: Tool?, edits: List<Edit>, seen: Vantage) {
    val tokens = LocalTokens.current
    val added = edits.sumOf { e -> e.lines.count { it.kind == Line.Kind.Added } }
    val removed = edits.sumOf { e -> e.lines.count { it.kind == Line.Kind.Deleted } }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tool?.let(::editVerb) ?: "Edit", color = tokens.text, fontSize = ChatType.ROW.sp, fontWeight = FontWeight.SemiBold)
        Text(edits.map { relativeTo(it.path, seen) }.distinct().joinToString(", "), Modifier.weight(1f, fill = false),
            color = tokens.secondary, fontSize = ChatType.ROW.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(plusMinus(added, removed), color = tokens.tertiary, style = figures.copy(fontSize = ChatType.ROW.sp))
    }
}

/** The edits' diff lines within the closed budget, and a line for what it hides. */
@Composable
private fun Diff(edits: List<Edit>, open: Boolean) {
    val tokens = LocalTokens.current
    val (shown, hidden) = diffShown(edits, open)
    Column(Modifier.padding(top = 4.dp).clip(RoundedCornerShape(8.dp)).background(tokens.terminalBackground)) {
        shown.flatten().forEach { DiffLine(it, ChatType.MONO, 1.5f, tokens.terminalDim, wrap = true) }
    }
    if (hidden > 0) Text(moreLines(hidden), color = tokens.tertiary, fontSize = ChatType.MONO.sp)
}

/** A compaction or an interruption. */
@Composable
fun EventLine(event: Piece.Event) {
    val glyph = if (event.entry.event?.kind == Event.Kind.Interrupted) Glyphs.stopped else Glyphs.compacted
    Opener(glyph, event.line, null, LocalTokens.current.tertiary, null)
}

/** The edit the agent waits to make: its diff, and the way to review and answer it. */
@Composable
fun EditCard(tool: Tool, edits: List<Edit>, seen: Vantage, onDiff: () -> Unit) {
    val tokens = LocalTokens.current
    Column(
        Modifier.padding(start = INDENT).fillMaxWidth().clip(card).border(1.dp, tokens.needsYouInk, card)
            .clickable(onClick = onDiff).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        EditHead(tool, edits, seen)
        Diff(edits, false)
        Box(Modifier.align(Alignment.End)) { TextAction("Review", onDiff) }
    }
}

/** The calls the agent waits to run. */
@Composable
fun ToolsCard(calls: List<Piece.Call>) {
    val tokens = LocalTokens.current
    Column(
        Modifier.padding(start = INDENT).fillMaxWidth().clip(card).border(1.dp, tokens.needsYouInk, card).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        calls.forEach { call ->
            Text(call.chip, color = tokens.text, fontSize = ChatType.ROW.sp, fontWeight = FontWeight.SemiBold)
            Text(call.task ?: call.summary, color = tokens.secondary, style = mono.copy(fontSize = ChatType.MONO.sp))
        }
    }
}

/** The agent's answer, its parts spaced as written, with its mark in the gutter. */
@Composable
fun Theirs(program: String, parts: List<Shown>) {
    Row {
        Box(Modifier.size(INDENT, 22.dp), contentAlignment = Alignment.CenterStart) {
            Icon(Glyphs.sparkle, program, Modifier.size(16.dp), tint = LocalTokens.current.accent)
        }
        Column(Modifier.weight(1f)) {
            parts.forEachIndexed { i, part -> SaidPart(part, Modifier.padding(top = saidTop(part, i == 0).dp)) }
        }
    }
}

/** The files a turn changed, each opening the changes at that file. */
@Composable
fun ChangesCard(files: List<FileChange>, seen: Vantage, onOpen: (Int) -> Unit) {
    val tokens = LocalTokens.current
    Column(Modifier.padding(start = INDENT).fillMaxWidth().clip(card).border(1.dp, tokens.line, card)) {
        Text(if (files.size == 1) "Changed 1 file" else "Changed ${files.size} files",
            Modifier.padding(start = 12.dp, top = 10.dp, bottom = 4.dp), color = tokens.secondary, fontSize = ChatType.ROW.sp)
        files.forEachIndexed { i, file ->
            Row(
                Modifier.fillMaxWidth().clickable { onOpen(i) }.padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(relativeTo(file.path, seen), Modifier.weight(1f), color = tokens.text, fontSize = ChatType.ROW.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Counts(file.added, file.removed, figures.copy(fontSize = ChatType.ROW.sp), Modifier)
            }
        }
    }
}

/** A row with a glyph in the gutter and a line; a chevron points down only while [open]. */
@Composable
private fun Opener(glyph: ImageVector, line: String, open: Boolean?, ink: Color, onToggle: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().then(if (onToggle != null) Modifier.clickable(onClick = onToggle) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(INDENT, 22.dp), contentAlignment = Alignment.CenterStart) {
            Icon(glyph, null, Modifier.size(14.dp).rotate(if (glyph == Glyphs.chevron && open != true) -90f else 0f), tint = ink)
        }
        Text(line, color = ink, fontSize = ChatType.ROW.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
