package com.elvivia.android.app

/** One step of walking an answer out to a place: a key, a settling pause, or literal text. */
sealed interface Step {
    /** A key by its name, such as "enter", "esc", "ctrl+u" or a digit. */
    data class Press(val key: String) : Step

    /** The [SETTLE] pause. */
    data object Settle : Step

    /** Text typed as it is. */
    data class Send(val text: String) : Step
}
