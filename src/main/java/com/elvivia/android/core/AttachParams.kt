/*
 * Holds the serializable settings for attaching to a terminal at a given size in columns and rows.
 */
package com.elvivia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class AttachParams(
    val terminal: String,
    val cols: Int,
    val rows: Int,
    val history: Int = 0,
    val display: Display = Display(),
    val observe: Boolean = false,
    val resumed: Boolean = false,
)
