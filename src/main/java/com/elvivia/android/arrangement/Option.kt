package com.elvivia.android.arrangement

/** One of the numbered answers a driver is asking for. */
data class Option(
    val number: Int,
    val text: String,
    val highlighted: Boolean,
    /** The checkbox drawn next to it, if any. */
    val box: Box? = null,
) {
    /** What the answer says, shortened to fit a button, with the box's mark in front when there is one. */
    val label: String get() {
        val b = box
        if (b != null) {
            // This uses 22 rather than 24 characters, so the mark and its space take part of the
            // button's room.
            return "${b.mark} ${shorten(text, 22)}"
        }
        return shorten(text, LABEL_LENGTH)
    }

    /** The keystroke that selects it. */
    val keys: String get() = number.toString()

    /** Whether the answer's first word is "no". */
    val declines: Boolean get() = text.substringBefore(' ').lowercase().trimEnd(',', '.') == "no"
}
