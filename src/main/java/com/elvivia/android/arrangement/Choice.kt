package com.elvivia.android.arrangement

/**
 * The tappable face of a decision.
 * @property label what tapping means ("Approve", "Deny", "Yes", "No")
 * @property key agent key sent with the answer ("enter", "esc", "y", "n")
 * @property primary the wanted answer
 */
data class Choice(val label: String, val key: String, val primary: Boolean) {
    /** True when this choice answers with Esc. */
    val declines: Boolean get() = key == ESC
}
