package com.elvivia.android.core

import kotlinx.serialization.Serializable

/** A foreground process: its pid, display name, argv and working directory. */
@Serializable(with = ForegroundSerializer::class)
public data class Foreground(
    public val pid: Long = 0,
    public val name: String = "",
    public val argv: List<String> = emptyList(),
    public val cwd: String = "",
)
