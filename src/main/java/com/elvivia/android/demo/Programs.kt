package com.elvivia.android.demo

private val RESUME_CURSOR = ""

private val RESUME_RESET = ""

private val INDENT = Regex("")

/**
 * Wraps [line] at spaces to fit [cols]. The first line keeps the line's own
 * leading spaces, later ones get the indent as margin; anything still too
 * long is cut into pieces of [cols].
 */
fun wrapped(line: String, cols: Int): List<String> {
    if (line.length <= cols) return listOf(line)
    val indent = INDENT.matchAt(line, 0)!!.value
    val margin = " ".repeat(indent.length.coerceAtMost((cols - 1).coerceAtLeast(0)))
    val words = line.trim().split(" ")
    val lines = buildList {
        var current = ""
        for (word in words) {
            val prefix = if (isEmpty()) line.takeWhile { it == ' ' } else margin
            when {
                current.isEmpty() -> current = prefix + word
                current.length + 1 + word.length <= cols -> current += " $word"
                else -> {
                    add(current)
                    current = margin + word
                }
            }
        }
        add(current)
    }
    return lines.flatMap { it.chunked(cols.coerceAtLeast(1)) }
}
