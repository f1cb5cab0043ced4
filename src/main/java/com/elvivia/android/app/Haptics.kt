package com.elvivia.android.app

import com.elvivia.android.arrangement.AgentState
import com.elvivia.android.arrangement.Choice
import com.elvivia.android.arrangement.stateOf
import com.elvivia.android.core.Terminal

/** Three cues and no more: turns answers and newly blocked terminals into [Haptic]s
 * for the [sink]. */
class Haptics(private val sink: (Haptic) -> Unit) {

    /** You answered a question. A decline buzzes [Haptic.Medium], a primary choice
     * [Haptic.Light]; a choice that is neither stays silent. */
    fun answered(choice: Choice) {
        // Declines is checked first, so a choice that both declines and is primary buzzes Medium.
        when {
            choice.declines -> sink(Haptic.Medium)
            choice.primary -> sink(Haptic.Light)
        }
    }

    /** Fire [Haptic.Alert] only on the TRANSITION into a question: once, when some
     * terminal in [after] is blocked that was not blocked in [before]. */
    fun needsYouArrived(before: Map<String, Terminal>, after: Map<String, Terminal>) {
        if (after.values.isEmpty()) return
        for (t in after.values) {
            if (stateOf(t) != AgentState.Blocked) continue
            val prior = before[t.address]?.let { stateOf(it) }
            // A terminal absent from before counts as newly blocked.
            if (prior != AgentState.Blocked) {
                sink(Haptic.Alert)
                // Several terminals blocking at once still buzz a single Alert.
                return
            }
        }
    }
}
