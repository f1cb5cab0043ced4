/*
 * Turns a tool call's input into per-file edits made of added, deleted, context and hunk lines,
 * and polls for the changes of a call still running. editsOf goes through linesIn, which picks a
 * parser by tool name: Write, Edit and MultiEdit fields become whole-text swaps, while apply_patch
 * and exec text goes through patchEdits. When the tool carries hunks, those supply the lines, and
 * only the delete flag is taken from the parsed edits. readUntilWritten calls a supplied read,
 * such as one built on waitedEdits, shows each result, and stops at the first non-empty result or
 * the first failed read.
 */
package com.elvivia.android.chat

import com.elvivia.android.changes.Line
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The first ten pauses last 500 ms and every later one lasts 1 s.
 */
private const val SOON_READS = 10
private val SOON = 500.toDuration(DurationUnit.MILLISECONDS)
private val LATER = 1.toDuration(DurationUnit.SECONDS)
/**
 * Group 1 is the verb and group 2 is the path, which is trimmed before use.
 */
private val fileHeader = Regex("""^\*\*\* (Update|Add|Delete) File: (.+)$""")

/** The files one tool call wrote, an edit apiece. */
fun editsOf(tool: Tool): List<Edit> = tool.linesIn().let { edits ->
    val hunks = tool.hunks
    if (hunks.isNullOrEmpty()) {
        edits.map { edit -> edit.copy(lines = edit.lines.numbered()) }
    } else {
        // An edit is marked as a delete when any parsed edit for the same path is a delete.
        hunkEdits(hunks).map { (path, lines) -> Edit(path, lines, edits.any { it.path == path && it.deletes }) }
    }
}
/**
 * Edit and MultiEdit are both shown as "Update", and any other tool keeps its own name.
 */
fun editVerb(tool: Tool): String = if (tool.name == "Edit" || tool.name == "MultiEdit") "Update" else tool.name

/** Stamps each of an edit's lines with its line number: new-file numbers for added and context lines, old-file ones for deleted. */
private fun List<Line>.numbered(): List<Line> {
    var old = 0
    var new = 0
    return map { line ->
        when (line.kind) {
            Line.Kind.Added -> line.copy(number = ++new)
            Line.Kind.Deleted -> line.copy(number = ++old)
            // Context advances both counters. For example, Context, Deleted, Added are numbered 1,
            // 2, 2.
            Line.Kind.Context -> line.copy(number = ++new).also { old++ }
            Line.Kind.Hunk, Line.Kind.Gap -> line
        }
    }
}

/** Every line the tool call wrote, grouped per file. */
private fun Tool.linesIn(): List<Edit> = when {
    name == "exec" -> scriptPatches(this).flatMap { patch -> patchEdits(patch) }
    // The patch text arrives either as a bare string or under an "input" key.
    name == "apply_patch" -> when (val call = input) {
        is JsonPrimitive -> call.contentOrNull
        is JsonObject -> call.string("input")
        else -> null
    }?.let(::patchEdits) ?: emptyList()
    input !is JsonObject -> emptyList()
    else -> {
        val path = input.string("file_path")
        when {
            path == null -> emptyList()
            name == "Write" -> listOf(Edit(path, linesOf(input.string("content").orEmpty()).map { Line(Line.Kind.Added, it) }))
            name == "Edit" ->
                listOf(Edit(path, swap(input.string("old_string").orEmpty(), input.string("new_string").orEmpty())))
            // Entries that are not objects are skipped, and each swap is appended in order into
            // one edit.
            name == "MultiEdit" -> listOf(Edit(path, (input["edits"] as? JsonArray).orEmpty()
                .filterIsInstance<JsonObject>()
                .flatMap { swap(it.string("old_string").orEmpty(), it.string("new_string").orEmpty()) }))
            else -> emptyList()
        }
    }
}

// The changes of the last entry's tool call while it is still running; none once it has a result.
fun waitedEdits(entries: List<Entry>): List<FileChange> {
    val live = entries.lastOrNull()?.tool?.takeIf { it.result == null }
    return live?.let { changesOf(listOf(it)) } ?: emptyList()
}

/**
 * Reads until something shows as written, pausing briefly for the first reads and longer after that.
 * A failed read shows nothing and stops.
 */
suspend fun readUntilWritten(
    read: suspend () -> List<FileChange>,
    pause: suspend (Duration) -> Unit = { delay(it) },
    show: (List<FileChange>) -> Unit,
) {
    var reads = 0
    // Cancellation is rethrown so the coroutine still stops. Any other failure shows an empty list
    // and ends the loop.
    var current = try { read() } catch (e: CancellationException) { throw e } catch (e: Exception) { show(emptyList()); return }
    while (true) {
        show(current)
        if (current.isNotEmpty()) return
        // Because reads++ is a post-increment, reads 0 to 9 get the short pause.
        pause(if (reads++ < SOON_READS) SOON else LATER)
        current = try { read() } catch (e: CancellationException) { throw e } catch (e: Exception) { show(emptyList()); return }
    }
}

/** Old away, new in. */
private fun swap(old: String, new: String): List<Line> =
    linesOf(old).map { Line(Line.Kind.Deleted, it) } + linesOf(new).map { Line(Line.Kind.Added, it) }

/**
 * A trailing newline is dropped so "a\n" yields one line. Empty text yields no lines, unlike
 * "".lines(), which yields one empty line.
 */
private fun linesOf(text: String): List<String> =
    if (text.isEmpty()) emptyList() else text.removeSuffix("\n").lines()

private fun patchEdits(patch: String): List<Edit> {
    val edits = mutableListOf<Edit>()
    var path: String? = null
    var deletes = false
    var lines = mutableListOf<Line>()
    // Lines before the first header are discarded because path is still null. The new list keeps
    // each Edit's lines separate.
    fun flush() {
        path?.let { edits += Edit(it, lines, deletes) }
        lines = mutableListOf()
    }
    for (line in patch.lines()) {
        val header = fileHeader.find(line)
        when {
            header != null -> {
                flush()
                path = header.groupValues[2].trim()
                deletes = header.groupValues[1] == "Delete"
            }
            // This check must follow the header check, since headers also begin with "***".
            line.startsWith("***") -> Unit  // Begin/End markers
            line.startsWith("@@") -> lines += Line(Line.Kind.Hunk, line)  // Hunk header
            line.startsWith("+") -> lines += Line(Line.Kind.Added, line.drop(1))
            line.startsWith("-") -> lines += Line(Line.Kind.Deleted, line.drop(1))
            // Lines matching no prefix, such as empty ones, are ignored.
            line.startsWith(" ") -> lines += Line(Line.Kind.Context, line.drop(1))
        }
    }
    flush()
    return edits
}
