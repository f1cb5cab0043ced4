package com.elvivia.android.app

import com.elvivia.android.core.Core
import com.elvivia.android.core.Terminal
import kotlinx.coroutines.flow.update

/**
 * Reads the terminal until it asks for input, publishing each screen as it
 * arrives and looking up the terminal's status on the live core.
 */
internal suspend fun AppModel.readOn(terminal: Terminal, core: Core) {
    readUntilAsked(
        terminal,
        { core.read(terminal.address) },
        // Publishes the screen and records it as seen for the terminal.
        { text ->
            _screens.update { it + (terminal.address to text) }
            presses.saw(terminal.address, seen(terminal.address, text))
        },
        // The terminal's status, only while the live state still runs on this core.
        {
            // Read fresh on every call, so a core swap between reads is noticed.
            val current = live.value
            // Identity, not equality: once the live state moves to another core, this terminal
            // gets no status, even from an equal core.
            if (current.core === core) current.terminals?.get(terminal.address)?.status else null
        },
    )
}
