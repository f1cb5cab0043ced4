package com.elvivia.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elvivia.android.core.Terminal

/**
 * The chat pane's choice in memory — which terminals hold a chat rather than
 * the terminal. Every change is handed to [keep].
 */
class ChatPanes(kept: Set<String>, private val keep: (Set<String>) -> Unit) {
    /**
     * Held as Compose state and always replaced whole, never mutated, so readers of showsChat
     * recompose on each change.
     */
    private var chosen by mutableStateOf(kept)

    /** Whether [terminal] is shown as a chat; never unless [labelled]. */
    fun showsChat(terminal: Terminal, labelled: Boolean): Boolean = labelled && keyOf(terminal) in chosen

    /** Remember that [terminal] holds a chat (or the terminal, again). */
    fun show(terminal: Terminal, chat: Boolean) {
        val key = keyOf(terminal)
        if ((key in chosen) == chat) return
        change(if (chat) chosen + key else chosen - key)
    }

    /** Drop the choice of every terminal that is no longer live. */
    fun keepOnly(live: Collection<Terminal>) = change(chosen intersect live.mapTo(HashSet(), ::keyOf))

    private fun change(to: Set<String>) {
        // keepOnly builds a new set even when nothing is dropped. An equal set skips both the
        // write and keep.
        if (to == chosen) return
        chosen = to
        keep(to)
    }

    /** A terminal's key: its address and creation time. */
    private fun keyOf(t: Terminal) = "${t.address} ${t.createdMs}"
}
