/*
 * Tallies a file's added and removed lines once at construction; deletion and the line list are
 * recomputed on each read.
 */
package com.elvivia.android.chat

import com.elvivia.android.changes.Line

class FileChange(
    val path: String,
    val edits: List<Edit>,
) {
    val added = edits.sumOf { edit -> edit.lines.count { it.kind == Line.Kind.Added } }
    val removed = edits.sumOf { edit -> edit.lines.count { it.kind == Line.Kind.Deleted } }
    /**
     * Only the last edit decides this, and with no edits it is false.
     */
    val deleted: Boolean get() = edits.lastOrNull()?.deletes == true
    val lines: List<Line> get() = gapped(edits.map { it.lines })
}
