package com.elvivia.android.app

import kotlinx.serialization.Serializable

/**
 * Absent version or notice keys decode to null; missing name or license fails the parse.
 */
@Serializable
data class Notice(
    val name: String,
    val version: String? = null,
    val license: String,
    val notice: String? = null,
) {
    /**
     * The trimmed notice with each paragraph unwrapped onto a single line,
     * paragraphs still separated by a blank line.
     */
    val prose: String?
        get() = notice?.trim()
            ?.split("\n\n")
            ?.joinToString("\n\n") { it.replace('\n', ' ') }
}
