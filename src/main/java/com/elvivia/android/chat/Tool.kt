/*
 * Records one tool call: its name, JSON input and optional outcome details, serializable with
 * kotlinx.
 */
package com.elvivia.android.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
data class Tool(
    val name: String,
    val input: JsonElement = JsonNull,
    val result: String? = null,
    val isError: Boolean = false,
    val exitCode: Int? = null,
    val subagent: Subagent? = null,
    val hunks: List<Hunk>? = null,
    @Transient val resultAt: String? = null
)
