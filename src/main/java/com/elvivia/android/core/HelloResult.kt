package com.elvivia.android.core

import kotlinx.serialization.Serializable

/**
 * Hello result. The `framed`/`methods`/`features` fields let a client detect
 * capabilities instead of guessing them from the version.
 */
@Serializable
data class HelloResult(
    val generation: Int = 0,
    val version: String = "",
    val core: CoreInfo = CoreInfo(),
    val framed: Boolean = false,
    val methods: List<String> = emptyList(),
    val features: List<String> = emptyList(),
)
