/*
 * Models one serializable chat log entry, whose kind uses lowercase wire names, and decides
 * whether a tool run failed.
 */
package com.elvivia.android.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Entry(
    val id: String,
    val at: String,
    val kind: Kind,
    val text: String = "",
    val tool: Tool? = null,
    val image: String = "",
    val event: Event? = null,
    val durationMs: Long? = null,
) {
    @Serializable
    enum class Kind {
        @SerialName("user")
        User,

        @SerialName("assistant")
        Assistant,

        @SerialName("thinking")
        Thinking,

        @SerialName("tool")
        Tool,

        @SerialName("image")
        Image,

        @SerialName("note")
        Note,

        @SerialName("event")
        Event,

        @SerialName("worked")
        Worked,
    }
}

fun failed(tool: Tool): Boolean {
    // A null exit code counts as zero, so only the error flag or a nonzero code fails the tool
    // itself.
    val toolFailed = tool.isError || ((tool.exitCode ?: 0) != 0)
    val status = tool.subagent?.status
    // A failed or killed subagent fails the tool even when its own result succeeded.
    val hasFailedSubagent = status == Subagent.Status.Failed || status == Subagent.Status.Killed

    return toolFailed || hasFailedSubagent
}
