package com.elvivia.android.chat

import kotlinx.serialization.Serializable

/**
 * One hunk of a unified diff: [lines] are `+added`, `-removed` and ` context`
 * lines. [oldStart] and [newStart] are the first line this hunk covers in the
 * original and patched file.
 */
@Serializable
data class Hunk(
    val path: String,
    val oldStart: Int,
    val newStart: Int,
    val lines: List<String>
)
