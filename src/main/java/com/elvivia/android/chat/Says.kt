/*
 * Parses markdown-like text into block parts, each with styled inline runs. The of function walks
 * the text line by line and tries, in order, fence, blank line, rule, table, heading, list item,
 * quote and plain text. Plain or quote lines gather in a stanza that close turns into one
 * paragraph or quote, and push records whether a blank line came before each part. Inline text
 * goes through runs, whose recursive read finds code spans, images, links, bare links and emphasis
 * and merges neighbouring runs of equal style.
 */
package com.elvivia.android.chat

import com.elvivia.android.preview.isLocalPath

fun opensAsLink(target: String): Boolean {
    return target.startsWith("https://") || target.startsWith("mailto:")
}
fun opensAsFile(target: String): Boolean {
    return isLocalPath(target)
}

// A reply split into block parts, each holding styled runs of text.
data class Says(val parts: List<Part>) {

    // parted: a blank line came before this part.
    data class Part(val shape: Shape, val parted: Boolean)

    sealed interface Shape {
        // Blocks that carry inline runs.
        sealed interface Written : Shape {
            val runs: List<Run>
        }

        /**
         * The number of # marks is not kept, so every heading level gives the same shape.
         */
        data class Heading(override val runs: List<Run>) : Written

        /**
         * level runs from 0 to LEVELS minus 1; marker holds the number and dot for ordered items
         * and is empty for bullets; checked is null unless the item is a task.
         */
        data class Item(
            val level: Int,
            val marker: String,
            override val runs: List<Run>,
            val checked: Boolean? = null,
        ) : Written

        data class Paragraph(override val runs: List<Run>) : Written
        data class Quote(override val runs: List<Run>) : Written
        data class Fence(val code: String, val language: String = "") : Shape

        data object Rule : Shape

        /**
         * Every body row has exactly as many cells as align, padded or cut to fit, and the header
         * has that count too.
         */
        data class Table(
            val header: List<List<Run>>,
            val rows: List<List<List<Run>>>,
            val align: List<Align>,
        ) : Shape
    }

    enum class Align { Start, Center, End }

    data class Run(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val code: Boolean = false,
        val url: String? = null,
        val file: String? = null,
        val image: String? = null,
    ) {
        /**
         * A run that already links out blocks images, links and bare links nested inside it.
         */
        val opens get() = url != null || file != null
    }

    companion object {
        // List items nest at most LEVELS deep.
        private const val LEVELS = 3

        // The line shapes, matched whole.
        private val heading = Regex("""#{1,6}\s+(.*)""")
        private val item = Regex("""(\s*)([-*+]|\d+\.)\s+(.*)""")
        private val quote = Regex("""\s*>\s?(.*)""")

        private val link = Regex("""\[([^\]]*)\]\(([^)\s]+)\)""")
        private val image = Regex("""!\[([^\]]*)\]\(([^)\s]+)\)""")
        private val url = Regex("""https://[^\s<>()\[\]]+""")

        /**
         * Three or more of one of -, * or _, with spaces allowed between, so both --- and * * *
         * match; rules are tested before items, so these never become bullets.
         */
        private val rule = Regex("""\s*([-*_])(\s*\1){2,}\s*""")
        private val task = Regex("""\[([ xX])\]\s+(.*)""")
        private val delimiter = Regex("""\s*:?-+:?\s*""")

        fun of(text: String): Says {
            val out = mutableListOf<Part>()
            // Set by a blank line and cleared by the next push, so it marks only the part right
            // after the gap.
            var gap = false
            val stanza = mutableListOf<String>()
            var quoting = false

            fun push(shape: Shape) {
                out += Part(shape, gap && out.isNotEmpty())
                gap = false
            }

            // Turns the collected lines into one paragraph or quote.
            fun close() {
                if (stanza.isNotEmpty()) {
                    val runs = runs(stanza.joinToString("\n"))
                    push(if (quoting) Shape.Quote(runs) else Shape.Paragraph(runs))
                    stanza.clear()
                }
                quoting = false
            }

            // Outer newlines go and a carriage return before each newline is stripped, so CRLF
            // text splits like LF text; empty text gives one blank line and so no parts.
            val lines = text.trim('\n').split('\n').map { it.removeSuffix("\r") }
            var index = 0
            while (index < lines.size) {
                val line = lines[index++]

                if (line.isFence()) {
                    close()
                    val body = mutableListOf<String>()
                    while (index < lines.size && !lines[index].isFence()) body += lines[index++]
                    // Skips the closing fence; an unclosed fence takes every line to the end and
                    // pushes the index past it, which still ends the loop.
                    index++
                    // The language is the first word after the opening fence.
                    push(Shape.Fence(body.joinToString("\n"), line.trimStart(' ').trimStart('`').trim().substringBefore(' ')))
                    continue
                }

                if (line.isBlank()) {
                    close(); gap = true
                } else if (line.matches(rule)) {
                    close()
                    push(Shape.Rule)
                } else {
                    // A row with pipes followed by a delimiter row of as many cells opens a table.
                    val align = lines.getOrNull(index)?.takeIf { line.contains('|') }?.delimiters()
                    if (align != null && line.cells().size == align.size) {
                        close()
                        val rows = mutableListOf<List<List<Run>>>()
                        // Skips the delimiter row; body rows then run until a blank line or a line
                        // without a pipe.
                        index++

                        while (index < lines.size && '|' in lines[index] && lines[index].isNotBlank()) {
                            // Extra cells are dropped and missing ones padded with empty text:
                            // with three columns the row a|b gives a, b and an empty cell.
                            rows += lines[index++].cells().take(align.size).let { cells -> cells + List(align.size - cells.size) { "" } }
                                .map { runs(it) }
                        }
                        push(Shape.Table(line.cells().map { runs(it) }, rows, align))
                    } else {
                        // Heading wins over item and item over quote; a heading needs space after
                        // its # marks, so #tag stays plain text.
                        val titled = heading.matchEntire(line)
                        val match = if (titled != null) null else item.matchEntire(line)
                        val quoted = if (titled != null || match != null) null else quote.matchEntire(line)
                        when {
                            titled != null -> {
                                close()
                                push(Shape.Heading(runs(titled.groupValues[1])))
                            }
                            match != null -> {
                                close()
                                val todo = task.matchEntire(match.groupValues[3])
                                // Two characters of indent per nesting level.
                                val level = (match.groupValues[1].length / 2).coerceAtMost(LEVELS - 1)
                                val order = match.groupValues[2].takeIf { it.endsWith(".") } ?: ""

                                push(
                                    todo?.let { Shape.Item(level, order, runs(it.groupValues[2]), it.groupValues[1] != " ") }
                                        ?: Shape.Item(level, order, runs(match.groupValues[3]))
                                )
                            }
                            else -> {
                                // Quote and plain lines never share a stanza: switching kinds
                                // closes the stanza first, while lines of one kind join with their
                                // newlines kept in the run text.
                                val was = quoting
                                if (quoted != null) {
                                    if (!was) close()
                                    quoting = true
                                    stanza += quoted.groupValues[1]
                                } else {
                                    if (was) close()
                                    stanza += line
                                }
                            }
                        }
                    }
                }
            }

            close()
            return Says(out)
        }

        // A line opening or closing a fenced code block.
        private fun String.isFence() = trimStart(' ').startsWith("```")

        // Splits a table row on pipes, keeping escaped pipes and dropping the outer ones.
        private fun String.cells(): List<String> {
            val row = trim().removePrefix("|")
            val edge = if (row.endsWith("|") && !row.endsWith("""\|""")) row.dropLast(1) else row
            val cell = mutableListOf<String>()
            val out = StringBuilder()

            var index = 0
            while (index < edge.length) {
                when {
                    edge.startsWith("""\|""", index) -> {
                        out.append('|'); index += 2
                    }
                    edge[index] == '|' -> {
                        cell += out.toString().trim(); out.clear(); index++
                    }
                    else -> {
                        out.append(edge[index++])
                    }
                }
            }
            cell += out.toString().trim()
            return cell
        }

        // The column alignments of a delimiter row, or null when this is no delimiter row.
        private fun String.delimiters(): List<Align>? {
            if (!contains('-')) return null
            val cells = cells()
            if (!cells.all { it.matches(delimiter) }) return null
            return cells.map { cell ->
                val mark = cell.trim()
                when {
                    // Example: :-: is Center, -: is End, and :- or - is Start.
                    mark.startsWith(":") && mark.endsWith(":") -> Align.Center
                    mark.endsWith(":") -> Align.End
                    else -> Align.Start
                }
            }
        }

        // Inline markup: code spans, images, links, bare https links and emphasis.
        private fun runs(text: String): List<Run> {
            val out = mutableListOf<Run>()

            // Merges into the last run when the style is the same.
            fun append(style: Run, text: String) {
                if (text.isEmpty()) return
                val last = out.lastOrNull()
                if (last != null && last.copy(text = "") == style) out[out.lastIndex] = last.copy(text = last.text + text)
                else out += style.copy(text = text)
            }

            // cut marks where pending plain text starts. Each branch sets length and emit only
            // when its markup matches; otherwise the scan moves one character on.
            fun read(text: String, style: Run) {
                var index = 0
                var cut = 0

                while (index < text.length) {
                    var length = 0
                    var emit: () -> Unit = {}
                    when {
                        text[index] == '`' -> {
                            val close = text.indexOf('`', index + 1)
                            // Needs at least one character between backticks; an unmatched or
                            // empty pair stays plain text, and code text is not parsed further.
                            if (close > index + 1) {
                                val code = text.substring(index + 1, close)
                                length = close - index + 1
                                emit = { append(style.copy(code = true), code) }
                            }
                        }
                        text[index] == '!' && !style.opens -> {
                            image.matchAt(text, index)?.let { match ->
                                val name = match.groupValues[1]
                                val venue = match.groupValues[2]
                                length = match.value.length
                                // The raw target always goes to image; url and file are set only
                                // when the target passes the matching test.
                                val at = venue.takeIf { opensAsLink(it) }
                                val file = venue.takeIf { opensAsFile(it) }
                                emit = {
                                    // Without alt text the image shows its file name.
                                    append(
                                        style.copy(
                                            url = at,
                                            file = file,
                                            image = venue
                                        ),
                                        name.ifEmpty { venue.substringAfterLast('/') }
                                    )
                                }
                            }
                        }
                        text[index] == '[' && !style.opens -> {
                            link.matchAt(text, index)?.let { match ->
                                val label = match.groupValues[1]
                                val venue = match.groupValues[2]
                                val next = when {
                                    opensAsLink(venue) -> style.copy(url = venue)
                                    opensAsFile(venue) -> style.copy(file = venue)
                                    else -> style
                                }
                                length = match.value.length
                                // The label is read again with the link style, so emphasis inside
                                // it applies; a target that is neither link nor file leaves the
                                // outer style and is dropped.
                                emit = { read(label, next) }
                            }
                        }
                        // An https run right after a letter, digit or underscore is not linked.
                        text[index] == 'h' && !style.opens && text.wordStart(index) -> {
                            val match = url.matchAt(text, index)
                            // Trailing punctuation is left out, so a link followed by a full stop
                            // keeps the dot as plain text.
                            val venue = match?.value?.trimEnd('.', ',', ':', ';', '!', '?', '\'', '"') ?: ""

                            if (venue.isNotEmpty()) {
                                length = venue.length
                                emit = { append(style.copy(url = venue), venue) }
                            }
                        }
                        text[index] == '*' || text[index] == '_' -> {
                            // A doubled marker means bold and a single one italic; styles add up
                            // through nested reads.
                            val mark = if (text.startsWith("${text[index]}${text[index]}", index)) "${text[index]}${text[index]}" else text[index].toString()
                            val close = text.closer(index, mark)
                            if (close > 0) {
                                // Length spans opener, content and closer. Example: *hi* at index
                                // 0 closes at 3, so length is 3 + 1 - 0 = 4 and the content read
                                // is hi.
                                length = close + mark.length - index
                                emit = {
                                    read(
                                        text.substring(index + mark.length, close), style.copy(
                                            bold = style.bold || mark.length == 2,
                                            italic = style.italic || mark.length == 1
                                        )
                                    )
                                }
                            }
                        }
                    }

                    if (length == 0) index++
                    else {
                        // Plain text before the markup is written first, in the current style,
                        // then the markup itself.
                        append(style, text.substring(cut, index))
                        emit()
                        cut = index + length
                        index = cut
                    }
                }
                append(style, text.substring(cut))
            }

            read(text, Run(""))
            return out
        }

        // Index of the marker closing the emphasis opened at [at], or -1; code spans are skipped.
        private fun String.closer(at: Int, mark: String): Int {
            val after = at + mark.length
            // The opener must sit at a word start and be followed by a non-space character, so the
            // underscore in snake_case stays literal.
            if (!wordStart(at) || after >= length || this[after].isWhitespace()) return -1

            var index = after
            while (index < length) {
                if (this[index] == '`') {
                    val close = this.indexOf('`', index + 1)
                    // Jumps to the closing backtick so markers inside code spans cannot close the
                    // emphasis.
                    if (close > index + 1) index = close
                } else if (index > after && startsWith(mark, index) && !this[index - 1].isWhitespace() && (index + mark.length >= length || (!this[index + mark.length].isLetterOrDigit() && this[index + mark.length] != '_' && this[index + mark.length] != mark[0]))) {
                    return index
                }
                index++
            }
            return -1
        }

        /**
         * True at the start of text or after any character other than a letter, digit or
         * underscore.
         */
        private fun String.wordStart(at: Int) = at == 0 || !this[at - 1].isLetterOrDigit() && this[at - 1] != '_'
    }
}
