package com.elvivia.android.demo

import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue

/**
 * A pair of streams joined back to back in RAM. Whatever is written to
 * [output] is read back from [input], in the same order.
 */
class MemoryPipe {
    private val chunks = LinkedBlockingQueue<ByteArray>()

    /** Reads what was written to [output]. Blocks until bytes arrive, ends once either stream is closed. */
    val input: InputStream = object : InputStream() {
        private var chunk = ByteArray(0)
        private var at = 0

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(into: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (at == chunk.size) {
                chunk = next()
                at = 0
                // END is only queued by close, and next puts it back, so the end stays seen
                if (chunk === END) return -1
            }
            val count = minOf(len, chunk.size - at)
            chunk.copyInto(into, off, at, at + count)
            at += count
            return count
        }

        override fun close() = end()
    }

    /** Writes are copied and become the bytes [input] reads. */
    val output: OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(bytes: ByteArray, off: Int, len: Int) {
            if (len > 0) chunks.put(bytes.copyOfRange(off, off + len))
        }

        override fun close() = end()
    }

    private fun next(): ByteArray =
        try {
            chunks.take().also { if (it === END) chunks.put(END) }
        } catch (e: InterruptedException) {
            throw InterruptedIOException(e.message)
        }

    private fun end() = chunks.put(END)

    private companion object {
        val END = ByteArray(0)
    }
}
