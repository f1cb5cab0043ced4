package com.elvivia.android.core

import kotlinx.serialization.Serializable

/**
 * `terminal.run`'s params: the folder, extra environment and labels of the new terminal. The
 * wire leaves out fields at their defaults, so each default is the core's own (null or false).
 */
@Serializable
data class RunParams(
    val cwd: String? = null,
    val env: Map<String, String>? = null,
    val labels: Map<String, String>? = null,
    val activate: Boolean = false,
    val known: Boolean = false,
)
