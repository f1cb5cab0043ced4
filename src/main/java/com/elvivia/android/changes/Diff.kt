/*
 * Splits unified diff text at each `diff --git` line into FileDiff entries with added and deleted
 * counts. A counter, reset from each hunk header's new-side start, numbers context and added
 * lines; deleted lines and hunk headers stay unnumbered.
 */
package com.elvivia.android.changes

/**
 * Group 1 is the new-side start: for `@@ -3,2 +10,4 @@` it is 10.
 */
private val hunk = Regex("""^@@ -\d+(?:,\d+)? \+(\d+)(?:,\d+)? @@""")

/** Groups git's one big diff into per-file views, numbering the target lines. */
fun parseDiff(text: String): List<FileDiff> {
    val files = mutableListOf<FileDiff>()
    var path: String? = null
    var lines = mutableListOf<Line>()
    var past = false
    var number = 0
    // Until the first hunk of a file, a `+++ ` line is the file header
    // rather than an added line.
    fun flush() {
        val p = path ?: return
        files += FileDiff(
            path = p,
            added = lines.count { it.kind == Line.Kind.Added },
            deleted = lines.count { it.kind == Line.Kind.Deleted },
            lines = lines,
        )
    }
    for (raw in text.lines()) {
        when {
            raw.startsWith("diff --git ") -> {
                flush()
                // Takes the text after ` b/`, or the last space-separated word when that is
                // absent; a later `+++` line can replace it.
                path = raw.substringAfter(" b/", raw.substringAfterLast(' '))
                lines = mutableListOf()
                past = false
            }
            !past && raw.startsWith("+++ ") -> {
                val name = raw.removePrefix("+++ ")
                // A `/dev/null` target leaves the header path in place.
                if (name != "/dev/null") path = name.removePrefix("b/")
            }
            hunk.containsMatchIn(raw) -> {
                number = hunk.find(raw)!!.groupValues[1].toInt()
                lines += Line(Line.Kind.Hunk, raw, null)
                past = true
            }
            past && raw.startsWith("+") -> {
                lines += Line(Line.Kind.Added, raw.drop(1), number); number++
            }
            past && raw.startsWith("-") ->
                lines += Line(Line.Kind.Deleted, raw.drop(1), null)
            past && raw.startsWith(" ") -> {
                lines += Line(Line.Kind.Context, raw.drop(1), number); number++
            }
        }
    }
    flush()
    return files
}
