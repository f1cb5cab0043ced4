/*
 * Animates the list to item 0 only while sticky is true; otherwise scroll returns at once without
 * moving.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal class StickyScroller(
    private val list: LazyListState,
    private val sticky: MutableState<Boolean>,
) {
    suspend fun scroll() {
        if (sticky.value) {
            list.animateScrollToItem(0)
        }
    }
}
