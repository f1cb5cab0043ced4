package com.elvivia.android.arrangement

import com.elvivia.android.core.Terminal

/**
 * The whole desk - everything the app renders.
 *   - spaces  display list of spaces
 *   - other   the remaining terminals
 */
data class Arrangement(val spaces: List<Space>, val other: List<Terminal>) {
    /** Which (space, tab) shows a terminal, as its address. */
    fun find(terminal: String): Pair<Space, Tab>? {
        // Spaces, then tabs, are scanned in display order, and the first match wins. Null means no
        // leaf shows it.
        for (space in spaces) for (tab in space.tabs) {
            if (tab.root.leaves.any { it.terminal == terminal }) return Pair(space, tab)
        }
        return null
    }

    companion object {
        val Empty = Arrangement(emptyList(), emptyList())
    }
}
