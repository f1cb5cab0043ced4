/*
 * Starts five concurrent coroutines in the caller's scope for one stream: four followers of sizes,
 * focus and claims, and a writer that forwards queued key bytes to the stream.
 */
package com.elvivia.android.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the viewer's per-stream followers. */
context(viewer: Viewer)
internal suspend fun CoroutineScope.follow(
    at: Viewer.Size,
    stream: Stream,
    claiming: Boolean,
    sent: Display,
) {
    launch { FollowSettledSizes(viewer, at, stream).invoke(this) }
    launch { viewer.followFocus(stream) }
    launch { viewer.followClaims(claiming, stream, at) }
    launch { viewer.followSizes(sent, stream) }
    launch {
        // Key bytes are written one batch at a time, in queue order, and the held count drops even
        // when the write is skipped.
        for (bytes in viewer.keys) {
            viewer.heldKeys.addAndGet(-bytes.size) // taken off the queue; no longer held
            viewer.unlessLost { stream.write(bytes) }
        }
    }
}
