package com.elvivia.android.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A daemon-managed PTY. Multi-word fields use the wire's snake_case names. */
@Serializable
data class Terminal(
    val address: String,
    val name: String? = null,
    val labels: Map<String, String> = emptyMap(),
    val argv: List<String> = emptyList(),
    val cwd: String = "",
    /** "live" marks a running PTY. */
    val state: String = "",
    @SerialName("created_ms") val createdMs: Long = 0,
    val cols: Int = 0,
    val rows: Int = 0,
    /** Live terminal title. */
    val title: String = "",
    val keep: Boolean = false,
    val pid: Long? = null,
    @SerialName("exit_code") val exitCode: Int? = null,
    val reason: String? = null,
    val parent: String? = null,
    /** Last structured status; null until one is known. */
    val status: Status? = null,
    @SerialName("status_ms") val statusMs: Long? = null,
    /** Whether status is client-reported. */
    val reported: Boolean = false,
    val turn: Long = 0,
    /** Foreground job, decoded with [ForegroundSerializer]. */
    @Serializable(with = ForegroundSerializer::class)
    val foreground: Foreground? = null,
) {
    /** Running PTY. */
    val live: Boolean get() = state == "live"

    /** The status word of this terminal, if any. */
    val word: String? get() = status?.state

    /** Host id = everything before the first '/' in the address; null when there is no '/' or the
     *  prefix is empty. */
    val machine: String? get() = address.substringBefore('/', "").ifEmpty { null }
}
