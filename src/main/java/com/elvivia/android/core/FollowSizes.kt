package com.elvivia.android.core

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull

/** Sends the display facts built from the known size and the colors whenever they change from what was sent. */
internal suspend fun Viewer.followSizes(sent: Display, stream: Stream) {
    // Nothing is sent before a size is known, or while the display equals what was sent.
    size.filterNotNull().combine(colors) { size, colors -> display(size, colors) }.changesFrom(sent)
        .collect { next -> unlessLost { stream.facts(next) } }
}
