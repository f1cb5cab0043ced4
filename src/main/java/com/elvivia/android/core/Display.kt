/*
 * Serializable holder of optional bg, fg, cursor and cell values, each null when absent.
 */
package com.elvivia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class Display(
    val bg: String? = null,
    val fg: String? = null,
    val cursor: String? = null,
    val cell: List<Int>? = null,
)
