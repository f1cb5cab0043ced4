package com.elvivia.android.terminal

import kotlin.math.abs
import kotlin.math.max

/* Arrow keys for one continuous drag. The axis is fixed by the first
 * movement of at least one step and kept for the rest of the drag. */

class KeySwipe(private val step: Float) {
    private var vertical: Boolean? = null
    private var sent = 0

    fun moved(dx: Float, dy: Float): List<Key> {
        val vertical = vertical ?: run {
            if (max(abs(dx), abs(dy)) < step) return emptyList()
            (abs(dy) > abs(dx)).also { this.vertical = it }
        }
        val position = (if (vertical) dy else dx) / step
        val count = position.toInt() - sent
        sent += count
        val key = if (vertical) {
            if (count > 0) Key.Down else Key.Up
        } else {
            if (count > 0) Key.Right else Key.Left
        }
        return List(abs(count)) { key }
    }
}
