package com.elvivia.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.elvivia.android.arrangement.Arrangement

/** The page shown over the herd, passed to [keep] on every change so it can be restored later. */
internal class Pages(
    private var kept: String?,
    private val keep: (String?) -> Unit,
) {
    /** The page over the herd, or null when none is open. */
    var page by mutableStateOf<String?>(null)
        private set

    // restores the kept page only once, and only if nothing is open yet and its target still exists
    fun restore(arrangement: Arrangement) {
        if (kept != null) {
            val wanted = kept
            // Cleared before the lookup, so a missing target or an already open page still uses up
            // the one restore.
            kept = null
            // A page opened before the restore wins over the kept one.
            if (page == null) restoredPage(wanted, arrangement)?.let { page = it }
        }
    }

    /** Pushes a page over the herd. */
    fun open(destination: String) = go(destination)

    /** Pops the page, back to the herd; false on the herd already. */
    fun back(): Boolean {
        if (page == null) return false
        // Passes null to keep, so the next start shows the herd.
        go(null)
        return true
    }

    private fun go(to: String?) {
        // Opening the current page again changes nothing and skips the write through keep.
        if (to == page) return
        page = to
        keep(to)
    }
}

/** The kept page, or null when the terminal or tab it names is gone. */
internal fun restoredPage(kept: String?, arrangement: Arrangement): String? {
    if (kept == null) return null
    val terminal = Destination.terminalOf(kept)
    val tabKey = Destination.tabOf(kept)
    return when {
        // A terminal destination is checked first; the tab check applies only when no terminal is
        // named.
        terminal != null ->
            if (arrangement.find(terminal) != null || arrangement.other.any { it.address == terminal }) kept else null
        tabKey != null ->
            if (arrangement.spaces.any { space -> space.tabs.any { tab -> tab.key == tabKey } }) kept else null
        else -> null
    }
}

// which way the herd is grouped, remembered across restarts
/** How the herd is grouped; previews use a fixed grouping that is not saved. */
@Composable
internal fun rememberHerdGrouping(): HerdGrouping {
    val context = LocalContext.current
    val previews = LocalScene.current
    return remember {
        if (previews != null) HerdGrouping(if (previews == Scene.Spaces) "Space" else null) {} else {
            val preferences = context.getSharedPreferences("herd", Context.MODE_PRIVATE)
            HerdGrouping(preferences.getString("by", null)) { preferences.edit().putString("by", it).apply() }
        }
    }
}

/** Whether this machine's page is kept across restarts: not for a missing machine or the demo. */
internal fun keepsPlace(machine: String?): Boolean = machine != null && machine != "demo"

// the page over the herd, kept across restarts like the grouping but keyed per machine
/** The machine's page over the herd; previews and machines without a kept place start empty and save nothing. */
@Composable
internal fun rememberPages(machine: String?): Pages {
    val context = LocalContext.current
    val previews = LocalScene.current
    // Keyed on machine, so switching machines builds a fresh Pages from that machine's own saved
    // entry.
    return remember(machine) {
        if (!keepsPlace(machine) || previews != null) Pages(null) {} else {
            val preferences = context.getSharedPreferences("pages", Context.MODE_PRIVATE)
            // machine is non-null here because keepsPlace rejected null.
            Pages(preferences.getString(machine, null)) { preferences.edit().putString(machine, it).apply() }
        }
    }
}
