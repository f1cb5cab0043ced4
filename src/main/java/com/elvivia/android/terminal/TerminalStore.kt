package com.elvivia.android.terminal

import androidx.compose.runtime.staticCompositionLocalOf
import com.elvivia.android.core.Terminal

/** Keeps the most recently shown terminals by address, up to [NEWEST] of them. */
class TerminalStore {
    private val stored = Newest<StoredTerminal>(NEWEST)

    internal fun show(address: String, make: () -> StoredTerminal): StoredTerminal {
        stored.show(address)
        return stored.of(address, make)
    }

    internal fun leave(address: String) {
        stored.leave(address)
    }

    /** Forget what no longer exists — or whose address was re-minted in place. */
    fun keepOnly(live: Collection<Terminal>) {
        // If two live terminals share an address, the last one's createdMs wins.
        val keep = live.associate { it.address to it.createdMs }
        // An address absent from live reads null, so its entry is removed too.
        stored.removeIf { address, terminal -> keep[address] != terminal.created }
    }

    /** Drops every stored terminal whose link has not ended. */
    fun release() {
        stored.removeIf { _, terminal -> terminal.link.ended == null }
    }

    /** Whether the stored view for [address] is selecting text. */
    fun selecting(address: String): Boolean = stored[address]?.view?.isSelectingText() == true

    /** Whether the stored view for [address] had a fling stopped by a touch. */
    fun touchStoppedFling(address: String): Boolean = stored[address]?.view?.touchStoppedFling() == true

    /** Whether the stored client for [address] is reading. */
    fun reading(address: String): Boolean = stored[address]?.client?.reading == true

    private companion object {
        /** How many terminals are kept. */
        const val NEWEST = 8
    }
}

val LocalTerminals = staticCompositionLocalOf<TerminalStore> { error("no TerminalStore") }
