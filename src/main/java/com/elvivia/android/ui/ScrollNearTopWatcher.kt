/*
 * Sends each change of the list's scroll-in-progress flag to NearTopCollector, so sticky can turn
 * back on once a scroll stops near item 0.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal class ScrollNearTopWatcher(
    private val list: LazyListState,
    private val near: Int,
    private val sticky: MutableState<Boolean>,
) {
    /**
     * A snapshotFlow does not complete by itself, so this suspends until its coroutine is
     * cancelled.
     */
    suspend fun collect() {
        snapshotFlow { list.isScrollInProgress }
            .collect(
                NearTopCollector(list, near, sticky),
            )
    }
}
