/*
 * Reasons a drafted ask was not sent, each mapped to fixed user-facing text.
 */
package com.elvivia.android.app

/** Why a drafted ask was not sent. */
sealed interface Note {
    data object Offline : Note
    data object Changed : Note
    data object Quit : Note
    data class Failed(val reason: String) : Note

    /**
     * Failed appends its reason, so "timeout" gives "Not sent: timeout".
     */
    val text get() = when (this) {
        is Offline -> "Not sent: the phone is not connected"
        is Changed -> "The question changed"
        is Quit -> "Not sent: the agent has quit"
        is Failed -> "Not sent: $reason"
    }
}
