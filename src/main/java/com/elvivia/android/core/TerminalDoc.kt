/*
 * Serializable terminal appearance strings plus a palette list, all optional.
 */
package com.elvivia.android.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any subset of keys decodes.
 */
@Serializable
internal class TerminalDoc(
    val foreground: String = "",
    val background: String = "",
    val cursor: String = "",
    val selection: String = "",
    val palette: List<String> = emptyList()
)
