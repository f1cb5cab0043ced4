package com.elvivia.android.core

// One frame on the stream: a channel, a kind and the raw payload bytes.

class Frame(val channel: Long, val kind: Kind, val payload: ByteArray) {

    companion object {
        //  channel u32 LE | kind u8 | length u32 LE | payload.
        //  Header is 9 bytes.
        private const val HEADER = 9

        // Ceiling on a single frame's payload, in bytes. 16 MiB.
        const val MAX: Int = 16 * 1024 * 1024

        // Write a single frame onto the stream @out@.
        fun write(out: java.io.OutputStream, frame: Frame) {
            // A 5-byte payload gives a 14-byte buffer, sent in one write.
            val buffer = java.nio.ByteBuffer.allocate(HEADER + frame.payload.size)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // Only the channel's low 32 bits and the code's low 8 bits are written.
            buffer.putInt(frame.channel.toInt()).put(frame.kind.code.toByte())
                .putInt(frame.payload.size).put(frame.payload)
            out.write(buffer.array())
            out.flush()
        }

        // Read one frame off @input@, blocking on reads. @null@ if the kind code is
        // unknown. @FrameTooLarge@ if the declared payload length exceeds MAX.
        @Throws(java.io.IOException::class)
        fun read(input: java.io.InputStream): Frame? {
            val stream: java.io.DataInputStream =
                if (input is java.io.DataInputStream) input else java.io.DataInputStream(input)

            val header = ByteArray(HEADER)
            stream.readFully(header)
            val headerBuffer = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // Masking keeps the u32 unsigned, so a channel of 2^31 or more stays positive in the
            // Long.
            val channel = headerBuffer.int.toLong() and 0xFFFFFFFFL
            val code = headerBuffer.get().toInt() and 0xFF
            val length = headerBuffer.int.toLong() and 0xFFFFFFFFL

            // Guard the bound against the declared size, not the int cast - the cast is
            // negative for any length at or above 2^31. The payload is read before the
            // kind is looked up, so a frame of unknown kind is read and thrown away.
            if (length > MAX) {
                throw FrameTooLarge(length)
            }

            // The cast cannot go negative, as length is at most MAX here.
            val payload = ByteArray(length.toInt())
            stream.readFully(payload)

            // The payload is already consumed here, so returning null for an unknown kind leaves
            // the stream on the next frame's header.
            val kind = Kind.entries.firstOrNull { it.code == code } ?: return null

            return Frame(channel, kind, payload)
        }
    }
}
