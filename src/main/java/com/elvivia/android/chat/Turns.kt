package com.elvivia.android.chat

import java.time.Instant
import java.util.Locale

private val grouped = setOf(StepKind.Explored, StepKind.Ran, StepKind.Edited, StepKind.Thought)

/** How long after the session stops a turn may still be catching up. */
const val CATCH_UP_MS = 3000L

const val THINKING = "Thinking"

/** What the reply changed, one entry per path, in the order it first touched each. */
fun changesOf(tools: List<Tool>): List<FileChange> = tools.flatMap(::editsOf).groupBy { it.path }.map { (path, edits) -> FileChange(path, edits) }

/** One turn per user entry, plus a leading turn for whatever came before the first one. */
fun turnsOf(read: List<Entry>, cut: Boolean): List<Turn> {
    val entries = read.toList()
    val asks = entries.indices.filter { entries[it].kind == Entry.Kind.User }
    // When the log doesn't open with a user entry, index 0 starts a leading turn. The filter drops
    // that 0 when the log is empty, so no turns come back.
    val starts = (if (asks.firstOrNull() != 0) listOf(0) + asks else asks).filter { it < entries.size }
    return starts.mapIndexed { i, start ->
        val end = starts.getOrNull(i + 1) ?: entries.size
        val ask = entries[start].takeIf { it.kind == Entry.Kind.User }
        // Only a leading turn without an ask can be cut. Every turn but the last is later.
        Turn(ask, entries.subList(start + if (ask != null) 1 else 0, end), cut && i == 0 && ask == null, i < starts.lastIndex)
    }
}

/** A changed-lines tally with zero arms omitted; empty when there was nothing to say. */
fun plusMinus(added: Int, removed: Int): String = listOfNotNull("+$added".takeIf { added > 0 }, "−$removed".takeIf { removed > 0 }).joinToString(" ")

/** [duration] without the "<" of sub-second times. */
fun elapsed(ms: Long): String = duration(ms).removePrefix("<")

/**
 * Whole seconds are truncated and the smallest unit is dropped past an hour: 59_999 gives "59s",
 * 3_720_000 gives "1h 2m".
 */
fun duration(ms: Long): String {
    val s = ms / 1000
    return when {
        s < 1 -> "<1s"
        s < 60 -> "${s}s"
        s < 3600 -> "${s / 60}m${if (s % 60 > 0) " ${s % 60}s" else ""}"
        else -> "${s / 3600}h${if (s / 60 % 60 > 0) " ${s / 60 % 60}m" else ""}"
    }
}

/** Folds the first [count] entries into steps, merging runs of a grouped kind, and sets events apart. */
internal fun stepsOf(entries: List<Entry>, count: Int, start: Long?): Pair<List<Step>, List<TurnEvent>> {
    val steps = mutableListOf<Step>()
    val events = mutableListOf<TurnEvent>()
    var previous = start
    for ((offset, entry) in entries.subList(0, count).withIndex()) {
        val finished = entry.tool?.resultAt ?: entry.at
        if (entry.kind == Entry.Kind.Event) {
            events += TurnEvent(entry, steps.size)
            // Events and Worked markers still move the clock, so the next step starts where they
            // ended.
            previous = timeOf(finished)
            continue
        }
        if (entry.kind == Entry.Kind.Worked) {
            previous = timeOf(finished)
            continue
        }
        val kind = when (entry.kind) {
            Entry.Kind.Tool -> entry.tool?.let(::kindOf) ?: StepKind.Other
            Entry.Kind.Thinking -> StepKind.Thought
            Entry.Kind.Note -> StepKind.Note
            Entry.Kind.Image -> StepKind.Image
            Entry.Kind.User, Entry.Kind.Assistant -> StepKind.Said
            Entry.Kind.Event, Entry.Kind.Worked -> StepKind.Other
        }
        // This may be the answer or lie past count, and it is null after the last entry.
        val cited = entries.getOrNull(offset + 1)
        val step = steps.lastOrNull()
        // An event recorded at steps.size sits after the last step, so the run is broken there.
        val merged = step?.takeIf { it.kind == kind && kind in grouped && events.lastOrNull()?.beforeStep != steps.size }
        if (merged != null) {
            steps[steps.lastIndex] = merged.copy(entries = merged.entries + entry, next = cited)
        } else {
            steps += Step(kind, listOf(entry), cited, previous)
        }
        previous = timeOf(finished)
    }
    return steps to events
}

internal fun interrupts(e: Entry) = e.event?.kind == Event.Kind.Interrupted

fun eventLine(event: Event) = when (event.kind) {
    Event.Kind.Compacted -> listOfNotNull(
        "Context compacted",
        event.tokensBefore?.let { b -> event.tokensAfter?.let { a -> "${thousands(b)} → ${thousands(a)} tokens" } },
    ).joinToString(" · ")
    Event.Kind.Interrupted -> "Interrupted"
}

/**
 * Rounds half up: 1_499 gives "1k", 1_500 gives "2k".
 */
private fun thousands(n: Long) = "${(n + 500) / 1000}k"

fun tokenCount(n: Long): String = when {
    // Values that would round to "1000k" show as "1.0M" instead.
    n < 999_500 -> thousands(n)
    else -> "%.1fM".format(Locale.ROOT, n / 1e6)
}

/** Whether an entry is a call still waiting on its result, web searches aside. */
internal fun goesOn(e: Entry) = e.tool?.takeIf { it.result == null }?.let { it.name != "web_search" } ?: false

/** "1 file" / "12 files"; null for none. */
internal fun counted(n: Int, what: String) = when (n) {
    0 -> null
    1 -> "1 $what"
    else -> "$n ${what}${if (what.endsWith("h")) "es" else "s"}"
}

/**
 * Backticks become apostrophes so the text can't close the code span early.
 */
internal fun code(text: String) = "`${text.replace('`', '\'')}`"

internal fun timeOf(e: Entry): Long? = timeOf(e.at)

/**
 * An unparsable timestamp yields null rather than throwing.
 */
fun timeOf(at: String): Long? = runCatching { Instant.parse(at).toEpochMilli() }.getOrNull()

internal fun firstLine(text: String) = text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().trim()
