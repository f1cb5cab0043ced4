package com.elvivia.android.demo

/**
 * A shell kept as plain lines of text: what is said is appended line by line,
 * and the screen shows the last rows of those lines, wrapped to the width.
 */
internal class ShellProgram(past: List<String>, private val prompt: String?) : Program() {
    private val lines = past.toMutableList()

    // The length of the prompt line as last drawn, so a redraw can clear every row it wrapped onto.
    private var drawn = 0

    override fun redraw() = cleared() + prompted()

    // The told line replaces the typed one.
    override fun told(text: String, answer: String) = cleared() + lined(listOf(prompt.orEmpty() + text, answer))

    override fun saying(note: String) = "\r\n" + lined(listOf(note))

    private fun lined(said: List<String>): String {
        lines += said
        drawn = prompt.orEmpty().length
        return said.joinToString("\r\n") + "\r\n" + prompt.orEmpty()
    }

    // Back to the first row of the prompt line, then clear to the end of the screen. A line just
    // cols long keeps the cursor on its last row until the next character, hence drawn - 1.
    private fun cleared() = "\r" + ((drawn - 1) / cols).let { if (it > 0) "\u001b[${it}A" else "" } + "\u001b[J"

    private fun prompted() = (prompt.orEmpty() + keys.typed).also { drawn = it.length }

    // A resize sends nothing of its own.
    override fun afterResize() = ""

    override fun opening() = lines.joinToString("\r\n") + "\r\n" + prompted()

    override fun resuming() = RESUME_RESET + visible().joinToString("\r\n") + RESUME_CURSOR

    override fun text() = visible().joinToString("\n")

    private fun visible(): List<String> {
        val screenful = lines.flatMap { wrapped(it, cols) }
        return (screenful + (prompt.orEmpty() + keys.typed)).takeLast(rows)
    }
}
