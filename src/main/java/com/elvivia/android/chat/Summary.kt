package com.elvivia.android.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Argument names whose values are paths.
private val pathKeys = setOf("file_path", "path")

// summaryOf is a one-line summary of a tool call: the first non-blank line of a
// primitive input, else the first argument found for the tool's name, with a
// path made relative and anything else cut to its first line.
fun summaryOf(tool: Tool, seen: Vantage): String {
    val input = tool.input
    if (input is JsonPrimitive) {
        return input.contentOrNull
            ?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()
            .orEmpty()
    }
    val (key, value) = tool.summarized() ?: return ""
    return if (key in pathKeys) relativeTo(value, seen) else value.lineSequence().first()
}

// summaryIsPath is whether summaryOf's summary is a path rather than a first line.
fun summaryIsPath(tool: Tool): Boolean = tool.summarized()?.first in pathKeys

// summarized is the first argument present among the keys checked for the tool's
// name, with its key. A missing command falls back to commandOf when that is not empty.
private fun Tool.summarized(): Pair<String, String>? {
    val args = input as? JsonObject ?: return null
    val keys = when (name) {
        "Read" -> listOf("file_path")
        "Grep" -> listOf("pattern")
        "Bash" -> listOf("command")
        else -> listOf("description", "file_path", "path", "command", "cmd",
            "pattern", "url", "query", "prompt")
    }
    for (key in keys) {
        val value = args.string(key)
            ?: ("command".takeIf { key == "command" }?.let { commandOf(this).takeIf(String::isNotEmpty) })
            ?: continue
        return key to value
    }
    return null
}

// pathCuts is the path, then its shorter tails with leading parts dropped one at a time.
fun pathCuts(path: String): List<String> = buildList {
    add(path)
    path.split('/').drop(1).forEachIndexed { i, _ ->
        val shortened = path.split('/').drop(i + 1).joinToString("/")
        if (shortened.length < path.length && shortened != "") add(shortened)
    }
}

// relativeTo names a path against the session's folder, else against home as `~/`;
// a path under neither stands as it was.
fun relativeTo(path: String, seen: Vantage): String {
    fun inside(root: String): String = root.trimEnd('/') + "/"
    if (seen.folder.isNotEmpty() && path.startsWith(inside(seen.folder))) return path.removePrefix(inside(seen.folder))
    return if (seen.home.isNotEmpty() && path.startsWith(inside(seen.home))) "~/" + path.removePrefix(inside(seen.home))
    else path
}
