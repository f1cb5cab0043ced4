package com.elvivia.android.demo

/**
 * A shell kept as plain lines of text: what is said is appended line by line,
 * and the screen shows the last rows of those lines, wrapped to the width.
 */
internal class ShellProgram(past: List<String>, private val prompt: String?) : Program() {
    private val lines = past.toMutableList()

    override fun redraw() = "\r\u001b[K" + prompt.orEmpty() + keys.typed

    override fun told(text: String, answer: String) = lined(listOf(prompt.orEmpty() + text, answer))

    override fun saying(note: String) = lined(listOf(note))

    private fun lined(said: List<String>): String {
        lines += said
        return "\r\n" + said.joinToString("\r\n") + "\r\n" + prompt.orEmpty()
    }

    // A resize sends nothing of its own.
    override fun afterResize() = ""

    override fun opening() = lines.joinToString("\r\n") + "\r\n" + prompt.orEmpty() + keys.typed

    override fun resuming() = RESUME_RESET + visible().joinToString("\r\n") + RESUME_CURSOR

    override fun text() = visible().joinToString("\n")

    private fun visible(): List<String> {
        val screenful = lines.flatMap { wrapped(it, cols) }
        return (screenful + (prompt.orEmpty() + keys.typed)).takeLast(rows)
    }
}
