package com.elvivia.android.app

import com.elvivia.android.arrangement.ESC
import kotlin.time.Duration.Companion.milliseconds

/** The pause after dismissing an offer, before the answer is typed. */
val SETTLE = 400.milliseconds

/**
 * The way an answer reaches a screen: clear what was already being written,
 * then send the cleaned text. When [declining], first press Escape and settle.
 */
fun stepsToSay(text: String, declining: Boolean): List<Step> = buildList {
    // Escape and the SETTLE pause come first, so the offer is gone before anything is cleared.
    if (declining) {
        add(Step.Press(ESC))
        add(Step.Settle)
    }
    // Clearing first keeps leftover text from joining the answer.
    add(Step.Press("ctrl+u"))
    add(Step.Send(cleaned(text)))
}

/** Drops control characters, except newline and tab. */
private fun cleaned(text: String): String =
    text.filter { it == '\n' || it == '\t' || (it >= ' ' && it != '\u007f') }
