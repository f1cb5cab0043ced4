package com.elvivia.android.core

import kotlinx.serialization.Serializable

// The outbound foreground frame's payload.

@Serializable
internal class ForegroundWire(
    val pid: Long = 0L,
    val name: String = "",
    val argv: List<String> = emptyList(),
    val cwd: String = "",
)
