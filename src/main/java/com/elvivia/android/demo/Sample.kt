package com.elvivia.android.demo

import com.elvivia.android.core.Terminal

/**
 * Something runnable: a [program] to own the bytes, the [terminal] that draws
 * it, and optionally a [record] to write a transcript to and [answers].
 */
class Sample(
    val terminal: Terminal,
    val program: Program,
    val record: Record? = null,
    val answers: Answers? = null,
)
