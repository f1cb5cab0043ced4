package com.elvivia.android.demo

import com.elvivia.android.core.Status

/** One step: a status, the lines shown, what is being worked on, and what it records. */
class Step(
    val status: Status?,
    val lines: List<String>,
    val working: String?,
    val record: Record.() -> Unit = {},
)
