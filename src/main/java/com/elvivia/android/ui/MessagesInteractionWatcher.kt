package com.elvivia.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Maps touch interactions to sticky-bottom state: any drag start disables sticky
 * auto-follow. Reaching the latest edge later re-enables follow.
 */
internal class MessagesInteractionWatcher(
    private val list: LazyListState,
    private val sticky: MutableState<Boolean>,
) {
    /**
     * Suspends while collecting, so it needs its own coroutine. Each drag start seen clears
     * sticky.
     */
    suspend fun collect() {
        list.interactionSource.interactions.collect(
            DragStartCollector(sticky),
        )
    }
}
