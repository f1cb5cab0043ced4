package com.elvivia.android.core

import kotlinx.coroutines.flow.first

/** When claiming, claims the given size once nothing is held; then on every claim request waits until nothing is held and claims the current size. */
internal suspend fun Viewer.followClaims(claiming: Boolean, stream: Stream, at: Viewer.Size) {
    if (claiming) {
        held.first { it.not() }
        unlessLost { claim(stream, at.cols, at.rows) }
    }
    // Each request, once nothing is held, claims the current size, or nothing while no size is
    // known.
    claims.receive()
    while (true) {
        held.first { it.not() }
        size.value?.let { unlessLost { claim(stream, it.cols, it.rows) } }
        claims.receive()
    }
}
