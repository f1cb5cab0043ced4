package com.elvivia.android.core

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.FlowCollector

/**
 * subscribe decodes the newline-separated bytes of an open event
 * [stream] into typed [Event]s. Lines that [Core.event] rejects are
 * dropped, and the sequence ends as soon as a read returns anything
 * other than data.
 */
internal suspend fun subscribe(
    stream: Stream,
    core: Core,
    flow: FlowCollector<Event>,
) {
    // Persists across reads, joining lines split between chunks; an unterminated final line is
    // dropped on return.
    val line = ByteArrayOutputStream()
    while (true) {
        val data =
            stream.read() as? Stream.Read.Data
                ?: return
        for (b in data.bytes) {
            // Decoding only whole lines keeps multibyte UTF-8 characters intact across chunks.
            if (b == '\n'.code.toByte()) {
                core.event(line.toString(Charsets.UTF_8))?.let { flow.emit(it) }
                line.reset()
                continue
            }
            line.write(b.toInt())
        }
    }
}
