package com.elvivia.android.ui

import com.elvivia.android.chat.Decoder

/** A chat panel's text: which file to read, and the decoder for its format. */
data class ChatSource(
    val path: String,
    val decoder: Decoder,
)
