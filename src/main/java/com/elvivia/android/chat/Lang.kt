package com.elvivia.android.chat

internal class Lang(
    val keywords: Set<String>,
    val constants: Set<String> = setOf("true", "false", "null"),
    val line: List<String> = listOf("//"),
    val block: Boolean = true,
    val quotes: String = "\"'",
    /** Capitalised identifiers are coloured as types. */
    val types: Boolean = true,
    /** Keywords match case-insensitively. */
    val anyCase: Boolean = false
)
