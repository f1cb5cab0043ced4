package com.elvivia.android.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/// Reads the tree off the wire and writes nothing: the wire shape is decoded as a
/// NodeDoc and turned into the phone's own tree.
object PaneSerializer : KSerializer<Pane> {
    override val descriptor: SerialDescriptor = NodeDoc.serializer().descriptor

    /**
     * Always throws, so encoding any object that holds a Pane fails; only decoding is supported.
     */
    override fun serialize(encoder: Encoder, value: Pane): Nothing {
        throw UnsupportedOperationException("the phone never writes the layout")
    }

    override fun deserialize(decoder: Decoder): Pane =
        pane(decoder.decodeSerializableValue(NodeDoc.serializer()))

    private fun pane(node: NodeDoc): Pane {
        // An empty split makes a leaf even when a or b are present; those children are dropped.
        if (node.split.isEmpty()) {
            return Pane.Leaf(node.id, node.terminal)
        }
        // Any non-empty split other than "row" becomes a column, so an unknown axis does not fail
        // decoding.
        val axis = if (node.split == "row") Axis.Row else Axis.Column
        // A split missing one child collapses to the other; missing both it becomes an
        // empty leaf with the node's id.
        val first = node.a?.let { pane(it) }
        val second = node.b?.let { pane(it) }
        if (first != null) {
            if (second != null) return Pane.Split(node.id, axis, node.percent, first, second)
            return first
        }
        if (second == null) return Pane.Leaf(node.id, "")
        return second
    }
}
