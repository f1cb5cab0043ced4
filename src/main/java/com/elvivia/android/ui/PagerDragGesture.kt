package com.elvivia.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker

import com.elvivia.android.terminal.locksSideways

import kotlinx.coroutines.Job

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/** Follows one drag on the pager. Once the finger has moved past the touch slop sideways and
 *  the pager is not locked, cancels any running motion, moves the page with the finger and
 *  snaps to a page on release. Gives up before the slop if the finger lifts, the touch is
 *  consumed or a second finger lands. Announces the leaned-to page while dragging. */
internal suspend fun AwaitPointerEventScope.awaitPagerDrag(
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
) {
    // The down counts even if a child consumed it, so the pager can still take a sideways drag.
    val down = awaitFirstDown(requireUnconsumed = false)
    var accumulated = Offset.Zero
    // Accumulate movement until it passes the slop, then decide the direction once.
    while (accumulated.getDistance() < slop) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed || change.isConsumed || event.changes.size > 1) return
        accumulated += change.positionChange()
    }
    // The direction is judged once. Drags that are not sideways, or that happen while locked, are
    // left alone.
    if (!locksSideways(accumulated.x, accumulated.y) || isLocked.value()) return
    // Stops a running settle so it does not fight the finger.
    motion.value?.cancel()
    val tracker = VelocityTracker()
    val pagePx = size.width.toFloat()
    val grabPosition = position.floatValue
    // Starts from the slop distance, so the page catches up with the finger.
    var horizontal = accumulated.x
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // Drag ends when this finger lifts or is no longer in the event.
        if (change == null || !change.pressed) break
        tracker.addPosition(change.uptimeMillis, change.position)
        horizontal += change.positionChange().x
        change.consume()
        // The page follows the finger, clamped to the first and last page.
        position.floatValue = (grabPosition - horizontal / pagePx).coerceIn(0f, (count - 1).toFloat())
        leaned.value(position.floatValue.roundToInt())
    }
    val velocity = tracker.calculateVelocity().x
    val target = when {
        velocity < -fling -> ceil(position.floatValue).toInt()   // flung left → next page
        velocity > fling -> floor(position.floatValue).toInt()   // flung right → previous page
        else -> position.floatValue.roundToInt()                 // no flick → nearest page
    }.coerceIn(0, count - 1)
    (if (target == latestCurrent.value) moveTo else settled.value)(target)
        .also { leaned.value(null) }  // at rest: clear the lean
}
