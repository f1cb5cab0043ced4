package com.elvivia.android.core

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

internal class FocusCollector(
  private val first: Ref.BooleanRef,
  private val viewer: Viewer,
  private val stream: Stream,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // An initial unfocused value is skipped; later changes are always forwarded.
    if (value || !first.element) {
      viewer.unlessLost {
        viewer.focusing.withLock { stream.focus(value) }
      }
    }
    // Cleared after any value, so only the very first emission can ever be skipped.
    first.element = false
  }
}
