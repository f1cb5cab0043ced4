package com.elvivia.android.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Reads a [ForegroundWire]; when the reported name is a version number,
 *  the last non-empty path segment of argv[0] is used as the name instead. */
internal object ForegroundSerializer : KSerializer<Foreground> {
    override val descriptor: SerialDescriptor = ForegroundWire.serializer().descriptor

    override fun deserialize(decoder: Decoder): Foreground {
        val w = decoder.decodeSerializableValue(ForegroundWire.serializer())
        // Empty segments are skipped, so a trailing slash still yields a name; an empty argv gives
        // null, keeping the reported name.
        val headBase = w.argv.firstOrNull().orEmpty()
            .split('/').lastOrNull { it.isNotEmpty() }
        val disp = if (w.name.isVersion() && headBase != null) headBase else w.name
        return Foreground(pid = w.pid, name = disp, argv = w.argv, cwd = w.cwd)
    }

    /**
     * Writes the display name, so a replaced version name is not restored.
     */
    override fun serialize(encoder: Encoder, value: Foreground) =
        encoder.encodeSerializableValue(
            ForegroundWire.serializer(),
            ForegroundWire(pid = value.pid, name = value.name, argv = value.argv, cwd = value.cwd),
        )
}
