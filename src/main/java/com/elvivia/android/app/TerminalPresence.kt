package com.elvivia.android.app

import com.elvivia.android.core.Terminal

/** True while the published state still holds this terminal's address. */
internal class TerminalPresence(private val terminal: Terminal) {
    /**
     * Only the address is matched, so a terminal whose other fields changed still counts.
     */
    suspend operator fun invoke(live: Live): Boolean = terminal.address in live.terminals
}
