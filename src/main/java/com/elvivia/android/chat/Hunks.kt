package com.elvivia.android.chat

import com.elvivia.android.changes.Line

private val hunkHead = Regex("""^@@ -(\d+)(?:,\d+)? \+(\d+)(?:,\d+)? @@""")

const val GAP = "⋯" // text of the row between two hunks of one file

/** All hunks in one file's unified [diff]. */
fun hunksOf(path: String, diff: String): List<Hunk> {
    val hunks = mutableListOf<Hunk>()
    var head: MatchResult? = null
    val buf = mutableListOf<String>()
    fun flush() {
        head?.let { hunks += Hunk(path, it.groupValues[1].toInt(), it.groupValues[2].toInt(), buf.toList()) }
        buf.clear()
    }
    for (line in diff.removeSuffix("\n").split('\n')) {
        val match = hunkHead.find(line)
        when {
            match != null -> { flush(); head = match }
            head == null -> Unit // file header or preamble
            line.startsWith("\\") -> Unit // `\ No newline at end of file`
            // A bare-empty line counts as an empty context line.
            line.isEmpty() -> buf += " "
            line[0] in " -+" -> buf += line
        }
    }
    flush()
    return hunks
}

/** A hunk adding every line of [content], or null when it has no lines. */
fun addedHunk(path: String, content: String): Hunk? = textLines(content).takeIf { it.isNotEmpty() }?.let {
    Hunk(path = path, oldStart = 0, newStart = 1, lines = it.map { l -> "+$l" })
}

/** A hunk removing every line of [content], or null when it has no lines. */
fun removedHunk(path: String, content: String): Hunk? = textLines(content).takeIf { it.isNotEmpty() }?.let {
    Hunk(path = path, oldStart = 1, newStart = 0, lines = it.map { l -> "-$l" })
}

// A trailing newline adds no empty last line.
fun textLines(text: String): List<String> =
    if (text.isEmpty()) emptyList() else text.removeSuffix("\n").split('\n')

/**
 * Turn the raw [hunks] into one display [Line] list per file, with gap rows
 * between a file's hunks. Line numbers are counted from each hunk's
 * [Hunk.oldStart] and [Hunk.newStart]; lines of any other kind are skipped.
 */
fun hunkEdits(hunks: List<Hunk>): List<Pair<String, List<Line>>> =
    hunks.groupBy { it.path }.map { (path, fileHunks) ->
        path to gapped(fileHunks.map { hunk ->
            var old = hunk.oldStart; var new = hunk.newStart
            hunk.lines.mapNotNull { body ->
                val text = body.drop(1)
                when (body.firstOrNull()) {
                    ' ' -> Line(Line.Kind.Context, text, new++, old++)
                    '-' -> Line(Line.Kind.Deleted, text, null, old++)
                    '+' -> Line(Line.Kind.Added, text, new++, null)
                    else -> null
                }
            }
        })
    }

fun gapped(parts: List<List<Line>>): List<Line> =
    parts.mapIndexed { i, rows ->
        if (i == 0) rows
        else listOf(Line(Line.Kind.Gap, GAP, null)) + rows
    }.flatten()
