package com.elvivia.android.arrangement

/**
 * The controls rendered over the terminal for a question the agent asked.
 * @property question the prompt the agent asked
 * @property options the answers, numbered as the keys that pick them
 * @property about optional context lines
 */
data class Decision(
    val question: String,
    val options: List<Option>,
    val about: List<String> = emptyList()
) {
    /** Whether any option carries a check box. */
    val boxes: Boolean get() = options.any { it.box != null }
}
