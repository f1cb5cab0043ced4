package com.elvivia.android.demo

/** Shows the cursor again at the end of a resumed screen. */
internal val RESUME_CURSOR = "\u001b[?25h"

/** Plain attributes, cursor home and a cleared screen: where a resumed screen is drawn from. */
internal val RESUME_RESET = "\u001b[0m\u001b[H\u001b[2J"

/** A line's hanging indent: its leading spaces and a leading mark (⏺, ⎿, ✻, ❯, +, …) with the spaces after it. */
private val INDENT = Regex(" *(?:[⏺⎿✻❯+…] +)?")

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
