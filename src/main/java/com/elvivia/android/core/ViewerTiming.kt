package com.elvivia.android.core

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull

/** How long a value must stay unchanged and unheld before `settled` passes it on. */
private val SETTLE = 120.milliseconds

/**
 * One frame at 60 Hz, rounded down to whole milliseconds.
 */
internal const val FRAME_MS = 16L

/** Three frames of quiet. */
internal const val REPLAY_QUIET_MS = 3L * FRAME_MS

/**
 * Cap on a replay wait, well above the 48 ms quiet window (3 × 16).
 */
internal const val REPLAY_MOST_MS = 300L

/**
 * Passes on the latest value once it has stayed put for [SETTLE] while `held` is false; values seen while
 * `held` is true are dropped.
 */
internal fun <T : Any> Flow<T>.settled(held: Flow<Boolean>): Flow<T> =
    combine(this, held) { value, held -> value.takeUnless { held } }
        .debounce(SETTLE)
        .filterNotNull()
