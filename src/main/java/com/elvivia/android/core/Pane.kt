package com.elvivia.android.core

import kotlinx.serialization.Serializable

/// One pane in the tree: a leaf showing a terminal, or a split holding two panes.
@Serializable(with = PaneSerializer::class)
sealed interface Pane {
    /**
     * A split that lost one child on decode is replaced by that child, so the child's id survives,
     * not the split's.
     */
    val id: String

    data class Leaf(override val id: String, val terminal: String) : Pane
    data class Split(
        override val id: String,
        val axis: Axis,
        val percent: Float,
        val a: Pane,
        val b: Pane,
    ) : Pane

    /// Every leaf beneath this pane, in order.
    val leaves: List<Leaf>
        get() = when (this) {
            is Leaf -> listOf(this)
            is Split -> a.leaves + b.leaves
        }
}
