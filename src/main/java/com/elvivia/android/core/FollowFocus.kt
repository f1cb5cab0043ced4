package com.elvivia.android.core

/** Reports the focus on every change; the first report is handled apart from the later ones. */
suspend fun Viewer.followFocus(stream: Stream) {
    var first = true
    focused.collect { next ->
        if (first) {
            first = false
            // A null focus is reported as not known and not focused.
            fire(null) { stream.focusReported(next != null, next ?: false) }
        }
        else superpose { stream.focusReported(next != null, next ?: false) }
    }
}
