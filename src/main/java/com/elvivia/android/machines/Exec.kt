package com.elvivia.android.machines

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** A remote command's streams; [close] ends the channel. */
class Exec(
    val input: InputStream,
    val output: OutputStream,
    val errors: InputStream,
    private val end: Closeable,
) : Closeable {
    override fun close() = end.close()
}
