package com.elvivia.android.arrangement

import com.elvivia.android.core.Pane
import com.elvivia.android.core.Terminal

/**
 * A tab of panes; [focus] is a pane address. A tab made by [alone] is keyed "terminal:" plus the
 * address.
 */
data class Tab(
    val key: String,
    val name: String,
    val title: String,
    val root: Pane,
    val focus: String,
    val zoom: Boolean,
) {
    /** The tab's pill while [shown] is on screen. */
    fun titleShowing(shown: Terminal?): String = tabTitle(name, shown)

    companion object {
        /** A tab holding [t] as its only pane. */
        fun alone(t: Terminal) = Tab("terminal:${t.address}", "", taskTitle(t), Pane.Leaf(t.address, t.address), t.address, false)
    }
}
