package com.elvivia.android.ui

import com.elvivia.android.arrangement.Arrangement
import com.elvivia.android.arrangement.Space
import com.elvivia.android.arrangement.Tab
import com.elvivia.android.core.CloseReason
import com.elvivia.android.core.Terminal

/** Where a destination stands: still waiting, found in a tab, or gone. */
sealed interface Detail {
    /** Not connected yet, and the destination has not ended. */
    data object Waiting : Detail
    /**
     * Space is null when a terminal was found outside every space and wrapped alone.
     */
    data class InTab(val space: Space?, val tab: Tab, val at: String?) : Detail
    /** Not found. [terminal] says whether the destination named a terminal
     *  rather than a tab. */
    data class Gone(val reason: CloseReason?, val terminal: Boolean) : Detail
}

fun detailOf(destination: String, arrangement: Arrangement, connected: Boolean, ended: Map<String, CloseReason>): Detail {
    val tab = Destination.tabOf(destination)
    val address = Destination.terminalOf(destination)
    // Tabs are searched across spaces in order; a terminal is looked up in the arrangement first,
    // then among other terminals.
    val placed = if (tab != null) arrangement.spaces.firstNotNullOfOrNull { space -> space.tabs.find { it.key == tab }?.let { space to it } }
    else address?.let { arrangement.find(it) ?: arrangement.other.find { terminal -> terminal.address == it }?.let { t -> null to Tab.alone(t) } }
    return when {
        placed != null -> Detail.InTab(placed.first, placed.second, address)
        // Once connected, a missing destination is gone; the reason is null unless it ended.
        connected || destination in ended -> Detail.Gone(ended[destination], address != null)
        else -> Detail.Waiting
    }
}
