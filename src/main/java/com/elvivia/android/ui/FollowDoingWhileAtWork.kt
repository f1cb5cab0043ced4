package com.elvivia.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.elvivia.android.app.AppModel
import com.elvivia.android.arrangement.Doing
import com.elvivia.android.chat.followDoing
import com.elvivia.android.core.Terminal

/** Follows what the terminal is doing as its at-work state changes, reading
 *  its screen and storing the result in [doing]. */
internal suspend fun followDoingWhileAtWork(
    atWorkNow: State<Boolean>, model: AppModel, terminal: Terminal,
    doing: MutableState<Doing?>,
) {
    // snapshotFlow emits the current at-work value first, then only values that differ, so
    // rewriting the same value is not an edge.
    followDoing(
        working = snapshotFlow { atWorkNow.value },
        read = { loadTerminalScreen(model, terminal) },
        show = { doing.value = it },
    )
}
