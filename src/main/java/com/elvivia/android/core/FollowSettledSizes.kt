/*
 * Maps the viewer's non-null sizes to column and row pairs, filters them through settled with held
 * and changesFrom starting at at, then claims the stream with each pair inside unlessLost.
 */
package com.elvivia.android.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

internal class FollowSettledSizes(
  private val viewer: Viewer,
  private val at: Viewer.Size,
  private val stream: Stream,
) {
  suspend fun invoke(scope: CoroutineScope) {
    val sizes = viewer.size.filterNotNull().map { s -> s.cols to s.rows }
    val settledSizes = sizes.settled(viewer.held)
    val changes = with(viewer) { settledSizes.changesFrom(at.cols to at.rows) }
    changes.collect { (cols, rows) ->
      viewer.unlessLost { viewer.claim(stream, cols, rows) }
    }
  }
}
