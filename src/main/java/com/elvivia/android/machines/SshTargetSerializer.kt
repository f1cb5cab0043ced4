/*
 * Stores an SshTarget as one string value, so a saved target decodes only if SshTarget.parse
 * accepts the text its toString produces.
 */
package com.elvivia.android.machines

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Writes an SshTarget as its string form and parses it back.
internal object SshTargetSerializer : KSerializer<SshTarget> {
    /**
     * The STRING primitive kind lets formats such as JSON write the target as a bare string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SshTarget", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: SshTarget) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): SshTarget {
        val raw = decoder.decodeString()
        // When parse returns null, a SerializationException naming the raw text is thrown, so an
        // unreadable stored value fails the whole decode.
        return SshTarget.parse(raw) ?: throw SerializationException("not an address: $raw")
    }
}
