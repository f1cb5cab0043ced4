/*
 * Sets sticky to true when the emitted value is false, item 0 is the first visible item and its
 * scroll offset is at most near pixels.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class NearTopCollector(
    private val list: LazyListState,
    private val near: Int,
    private val sticky: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // With near 16, an offset of 8 sets sticky and an offset of 20 does not.
        if (!value && list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset <= near) {
            sticky.value = true
        }
    }
}
