package com.elvivia.android.core

import kotlinx.serialization.Serializable

/**
 * Wire form of a pane: a leaf when [split] is empty, otherwise a split along [split]
 * with [percent] and the children [a] and [b].
 */
@Serializable
internal data class NodeDoc(
    val id: String = "",
    val terminal: String = "",
    val split: String = "",
    val percent: Float = 0f,
    val a: NodeDoc? = null,
    val b: NodeDoc? = null,
)
