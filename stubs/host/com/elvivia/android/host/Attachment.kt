package com.elvivia.android.host

// Stand-in (host side, tests and hand runs only): one attached stream of the stand-in machine core,
// with the credit window that core/'s Stream grants back as it reads.

import com.elvivia.android.core.Kind

class Attachment(
    val terminal: StandInTerminal,
    /** Writes one frame on the stream's channel. */
    private val sink: (Kind, ByteArray) -> Unit,
) {
    @Volatile var focused = false
    private val credits = Object()
    /** Data bytes sent and not yet granted back; guarded by credits. */
    private var unacked = 0L
    private var open = true

    /** Sends output, waiting while the reader has a full window outstanding. */
    fun data(bytes: ByteArray) {
        synchronized(credits) {
            while (open && unacked >= WINDOW) credits.wait()
            if (!open) return
            unacked += bytes.size
        }
        runCatching { sink(Kind.Data, bytes) }.onFailure { end() }
    }

    fun credit(bytes: Int) = synchronized(credits) {
        unacked -= bytes
        credits.notifyAll()
    }

    /** Ends the stream from this side with [reason] (JSON, or empty). */
    fun close(reason: ByteArray) {
        end()
        runCatching { sink(Kind.Close, reason) }
    }

    /** Stops sending: the stream is closed or its connection gone. */
    fun end() = synchronized(credits) {
        open = false
        credits.notifyAll()
    }

    private companion object {
        /** Bytes in flight before output waits for credit. */
        const val WINDOW = 256 * 1024L
    }
}
