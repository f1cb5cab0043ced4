package com.elvivia.android.app

import com.elvivia.android.core.Core
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The core of each live state emitted by the source.
 */
internal class CoreFlow(val source: Flow<Live>) : Flow<Core?> {
    /**
     * Emits once per live state, so an unchanged core is emitted again.
     */
    override suspend fun collect(collector: FlowCollector<Core?>) = source.collect { collector.emit(it.core) }
}
