package com.elvivia.android.demo

/** Turns terminal input into what it means for the demo and keeps the text typed so far. */
class Keys {
    /** What was typed so far. */
    var typed: String = ""
        private set

    /** Forgets the typed text. */
    fun clear() {
        typed = ""
    }

    /** Reads one chunk of terminal input. */
    fun read(bytes: String): List<Heard> {
        val heard = mutableListOf<Heard>()
        var i = 0
        while (i < bytes.length) {
            val sequence = SEQUENCE.matchAt(bytes, i)
            if (sequence != null) {
                heard += meaning(sequence.value)
                i += sequence.value.length
                continue
            }
            val byte = bytes[i++]
            heard += when {
                byte == '\r' || byte == '\n' ->
                    if (typed.isEmpty()) Heard.Key("enter") else Heard.Message(typed).also { typed = "" }
                byte == '\u007f' || byte == '\b' ->
                    { typed = typed.dropLast(1); Heard.Typed }
                byte == '\u0015' ->
                    { typed = ""; Heard.Typed }
                byte == '\u001b' -> Heard.Key("esc")
                byte < ' ' -> Heard.Outside
                else ->
                    { typed += byte; Heard.Typed }
            }
        }
        return heard
    }

    private fun meaning(sequence: String): List<Heard> {
        val event = MOUSE.matchEntire(sequence)
        if (event != null) {
            val (button, _, row, state) = event.destructured
            return when {
                button == "64" -> listOf(Heard.Wheel(1))
                button == "65" -> listOf(Heard.Wheel(-1))
                button == "0" && state == "M" -> listOf(Heard.Click(row.toInt() - 1))
                else -> emptyList()
            }
        }
        return when (sequence) {
            Keys.PASTE_START, Keys.PASTE_END, Keys.FOCUS_IN, Keys.FOCUS_OUT -> emptyList()
            Keys.CTRL_END -> listOf(Heard.ToEnd)
            else -> listOf(Heard.Outside)
        }
    }

    private companion object {
        const val PASTE_START = "\u001b[200~"

        // A CSI sequence (parameters, intermediates, final byte) or an SS3 key.
        val SEQUENCE = Regex("\u001b\\[[0-?]*[ -/]*[@-~]|\u001bO.")

        // An SGR mouse report: button;column;row, then M for a press or m for a release.
        val MOUSE = Regex("\u001b\\[<(\\d+);(\\d+);(\\d+)([Mm])")

        const val FOCUS_IN = "\u001b[I"

        const val FOCUS_OUT = "\u001b[O"
        const val PASTE_END = "\u001b[201~"
        const val CTRL_END = "\u001b[1;5F"
    }
}
