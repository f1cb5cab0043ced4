package com.elvivia.android.terminal

import com.elvivia.android.preview.isLocalPath
import com.elvivia.android.preview.linkedFile
import com.elvivia.android.preview.previewKind
import java.net.URI

private val https = Regex("""https://[^\s<>"'`]+""")

private val word = Regex("""[^\s<>"'`()\[\]{}]+""")

/* Punctuation that ends a sentence or closes a bracket around a link or path, not part of it. */
private val closers = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '"')

fun linkAt(line: String, column: Int) =
    https.findAll(line)
        .map { it.range.first to it.value.trimEnd(*closers) }
        .firstOrNull { (start, item) -> column in start until start + item.length }?.second

/* The path spelled at the column. Only a local file that can be
 * previewed is accepted. */
fun fileAt(line: String, column: Int): String? =
    word.findAll(line).firstOrNull { column in it.range }?.value
        ?.trimEnd(*closers)
        ?.takeIf { isLocalPath(it) && previewKind(linkedFile(it, "/")) != null }

/* The rows joined to row by wraps, bounded by top and bottom. */
fun lineAround(row: Int, top: Int, bottom: Int, wraps: (Int) -> Boolean): IntRange {
    var start = row
    while (start > top && wraps(start - 1)) start--
    var end = row
    while (end < bottom && wraps(end)) end++
    return start..end
}

fun hostOf(link: String) = runCatching { URI(link).host }.getOrNull() ?: link
