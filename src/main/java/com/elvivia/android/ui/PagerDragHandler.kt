package com.elvivia.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import kotlinx.coroutines.Job

/** Runs [awaitPagerDrag] for each gesture. The values held in states are read when used,
 *  so the handler sees their latest values. */
internal fun pagerDragHandler(
    slop: Float,
    motion: MutableState<Job?>,
    count: Int,
    fling: Float,
    moveTo: (Int) -> Unit,
    isLocked: State<() -> Boolean>,
    position: MutableFloatState,
    leaned: State<(Int?) -> Unit>,
    latestCurrent: State<Int>,
    settled: State<(Int) -> Unit>,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture { awaitPagerDrag(slop, motion, count, fling, moveTo, isLocked, position, leaned, latestCurrent, settled) }
}
