package com.elvivia.android.terminal

/**
 * Which row the to-bottom box is on. A box seen once is held through unclear blank reads
 * for up to 500 ms before it is dropped.
 */
class ToBottomRow {
    private var box: Int? = null
    private var boxLost: Long? = null

    /** Whether a box that went missing is still being held. */
    val waiting: Boolean get() = boxLost != null

    /** Reads [rows] at [now] and returns the box row, if any is known. */
    fun read(now: Long, agent: String?, rows: List<String>, unclear: Boolean): Int? {
        val edge = boxEdge(agent, rows)
        if (edge != null) {
            box = edge
            boxLost = null
        } else if (unclear) {
            // The first unclear read with a box starts the wait; e.g. lost at 1000, dropped on an
            // unclear read at 1500 or later.
            if (now - (boxLost ?: now) >= 500L) {
                box = null
                boxLost = null
            } else if (box != null) boxLost = boxLost ?: now
        } else {
            // A clear read without an edge keeps the last box and ends the wait.
            boxLost = null
        }
        return box
    }
}
