package com.elvivia.android.terminal

import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay

/** When [pane] grows past [rest], waits [SETTLE] and then keeps [pane] as the stored size. */
internal suspend fun keepRest(rest: IntSize, pane: IntSize, stored: StoredTerminal) {
    if (grows(rest, pane)) {
        // If the coroutine is cancelled during this delay, kept is never updated.
        delay(SETTLE)
        stored.kept = pane
    }
}
