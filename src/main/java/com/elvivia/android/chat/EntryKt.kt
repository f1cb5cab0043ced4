@file:JvmName("EntryKt")

package com.elvivia.android.chat

/**
 * A null exit code counts as success. A Killed subagent counts as failed.
 */
fun failed(tool: Tool): Boolean {
    val jsonCleanTool = tool.isError || ((tool.exitCode ?: 0) != 0)
    val failedStatus = tool.subagent?.status
    val hasFailedSubagent = failedStatus == Subagent.Status.Failed || failedStatus == Subagent.Status.Killed

    return jsonCleanTool || hasFailedSubagent
}
