package com.elvivia.android.chat

/**
 * The words the working line speaks: [verb] marks an infinitive read off the
 * work, as opposed to a fallback word such as "Thinking".
 */
data class LiveWords(
    val text: String,
    val verb: Boolean,
)
