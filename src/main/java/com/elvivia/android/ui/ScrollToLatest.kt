/*
 * Animates the list to item 0 every time, unlike StickyScroller.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToLatest(
    private val list: LazyListState,
) {
    suspend fun scroll() {
        list.animateScrollToItem(0)
    }
}
