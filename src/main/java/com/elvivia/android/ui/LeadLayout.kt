package com.elvivia.android.ui

import androidx.compose.runtime.Composable
import com.elvivia.android.arrangement.HerdCard
import com.elvivia.android.arrangement.Tab

/**
 * The lead card's layout map, shown on a phone when the tab holds more than one
 * terminal.
 */
internal class LeadLayout(
    private val phone: Boolean,
    private val tab: Tab,
    private val lead: HerdCard,
) {
    @Composable
    operator fun invoke() {
        // Draws nothing on non-phone screens, or when the tab's root has at most one leaf.
        if (phone && tab.root.leaves.size > 1) {
            LayoutMap(tab.root, lead.terminal.address, mini = true)
        }
    }
}
