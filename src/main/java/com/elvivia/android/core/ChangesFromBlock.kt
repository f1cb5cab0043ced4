/*
 * Passes source values on to the collector but skips each value that equals the one last passed
 * on; sent is the starting value to compare against.
 */
package com.elvivia.android.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ChangesFromBlock(
  private val sent: Any?,
  private val source: Flow<Any?>,
) {
  suspend fun invoke(collector: FlowCollector<Any?>) {
    val last = Ref.ObjectRef<Any?>().also { it.element = sent }
    source.collect(
      object : FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
          // Comparison uses equals, so a first value equal to sent is also dropped.
          if (value != last.element) {
            last.element = value
            collector.emit(value)
          }
        }
      },
    )
  }
}
