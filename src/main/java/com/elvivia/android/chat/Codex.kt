/*
 * Turns one JSON line of a Codex session log into a Said value that holds chat entries, tool
 * results, a file patch, a context-usage figure or model settings. decode branches on the line's
 * top-level "type": turn_context gives the model and effort, event_msg gives turn-end rows, token
 * counts or completed items, compacted gives a marker, and response_item is split by payload type
 * into user, assistant, thinking and tool entries or tool results. The private helpers each read
 * one shape and return null when the line is not theirs. A line that matches no branch yields an
 * empty Said().
 */
package com.elvivia.android.chat

import com.elvivia.android.core.wire
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Decodes Codex session lines: turn_context, event_msg, compacted and response_item.
 */
object Codex : Decoder {
    /**
     * Finds "exit_code": n anywhere in tool output, negative values included. It is used only when
     * the output has no header.
     */
    private val exitCode = Regex("\"exit_code\"\\s*:\\s*(-?\\d+)")
    /**
     * With multiline mode, the pattern must match a whole line of the header, not just part of a
     * line.
     */
    private val exited = Regex("(?m)^Process exited with code (-?\\d+)$")

    override fun decode(line: JsonObject): Said {
        val type = line.string("type")

        if (type == "turn_context") {
            val payload = line["payload"] as? JsonObject ?: return Said()
            return Said(
                modelId = payload.string("model"),
                effort = payload.string("effort") ?: payload.string("reasoning_effort"),
            )
        }

        if (type == "event_msg") {
            val payload = line["payload"] as? JsonObject
            if (payload != null) {
                when (payload.string("type")) {
                    "turn_aborted", "task_complete" -> {
                        // aborted gives a row only for an interrupted turn_aborted. worked gives a
                        // row only when duration_ms is present. An interrupted abort that has a
                        // duration therefore yields two rows, with the marker first.
                        val rows = listOfNotNull(aborted(line), worked(line, payload))
                        return Said(entries = rows)
                    }
                    "token_count" -> {
                        // This is null when info or last_token_usage is missing, so the Said then
                        // carries no usage figure.
                        val used = contextOf(payload)
                        return Said(context = used)
                    }
                }
            }
        }

        // Compaction marker.
        if (type == "compacted") {
            // A missing timestamp becomes an empty string, and that value goes into both the id
            // and the time.
            val time = line.string("timestamp") ?: ""
            return Said(entries = listOf(Entry(
                id = "compacted:$time",
                at = time,
                kind = Entry.Kind.Event,
                event = Event(Event.Kind.Compacted),
            )))
        }

        // Completed items: generated images and applied file changes.
        if (type == "event_msg") {
            val payload = line["payload"] as? JsonObject
            // A single item_completed is passed to both helpers, and each one returns null for
            // items it does not recognise.
            if (payload?.string("type") == "item_completed") {
                val image = image(line)
                val patch = patched(line)
                return Said(entries = listOfNotNull(image), patched = patch)
            }
        }

        // Any event_msg type not handled above reaches this point and is dropped.
        if (type != "response_item") return Said()

        val payload = line["payload"] as? JsonObject ?: return Said()
        val time = line.string("timestamp") ?: ""
        // The payload id is used first, then call_id; a line with neither is dropped. The value is
        // a var because the tool branches replace it with call_id, so that a call and its output
        // share one key.
        var id = payload.string("id") ?: payload.string("call_id") ?: return Said()

        return when (payload.string("type")) {
            "message" -> {
                val text = textOf(payload["content"])
                // A user message that looks like injected context is dropped. Kept text loses its
                // trailing whitespace.
                when (payload.string("role")) {
                    "user" -> if (context(text)) Said() else Said(
                        entries = listOf(Entry(id, time, Entry.Kind.User, text.trimEnd())),
                    )
                    "assistant" -> Said(
                        entries = listOf(Entry(id, time, Entry.Kind.Assistant, text.trimEnd())),
                    )
                    else -> Said()
                }
            }
            "reasoning" -> {
                // A reasoning item with no summary text produces no entry.
                val summary = textOf(payload["summary"])
                if (summary.isEmpty()) Said() else Said(
                    entries = listOf(
                        Entry(id, time, Entry.Kind.Thinking, summary),
                    ),
                )
            }
            // The exec custom tool's input is the raw command text.
            "custom_tool_call" -> {
                id = payload.string("call_id") ?: id
                val input = payload["input"] as? JsonPrimitive
                // Only a tool named exec with a string input is passed to splitExec. The return
                // inside let leaves decode with that split result. When splitExec gives null, or
                // the tool is not exec, control falls through to a plain Tool entry holding the
                // raw input.
                val cmd = if (payload.string("name") != "exec") null else input?.contentOrNull
                cmd?.let { splitExec(id, it, time) }?.let { (entries, merge) -> return Said(entries = entries, split = merge) }
                Said(
                    entries = listOf(
                        Entry(id, time, Entry.Kind.Tool, tool = Tool(payload.string("name") ?: "", payload["input"] ?: JsonNull)),
                    ),
                )
            }
            "function_call", "local_shell_call", "web_search_call" -> {
                val input = when (payload.string("type")) {
                    "function_call" -> {
                        val args = payload.string("arguments") ?: ""
                        // The arguments are JSON carried inside a string. Text that does not parse
                        // is kept as a string primitive instead of throwing, so "{\"cmd\":\"ls\"}"
                        // becomes an object while "ls -la" stays a string.
                        runCatching { wire.parseToJsonElement(args) }.getOrElse { JsonPrimitive(args) }
                    }
                    "web_search_call" -> payload["action"] ?: JsonNull
                    else -> payload["action"] ?: JsonNull
                }
                val name = when (payload.string("type")) {
                    "local_shell_call" -> "local_shell"
                    "web_search_call" -> "web_search"
                    else -> payload.string("name") ?: ""
                }
                id = payload.string("call_id") ?: id
                Said(entries = listOf(Entry(id, time, Entry.Kind.Tool, tool = Tool(name, input))))
            }
            "function_call_output", "custom_tool_call_output" -> {
                // Outputs without a call_id cannot be paired with a call, so they are dropped. The
                // exit code is taken from the body text.
                val callId = payload.string("call_id") ?: return Said()
                val body = textOf(payload["output"])
                Said(
                    results = listOf(
                        Said.Result(callId, body, false, time, exitCodeOf(body)),
                    ),
                )
            }
            else -> Said()
        }
    }

    private fun worked(line: JsonObject, payload: JsonObject): Entry? {
        // When duration_ms is missing there is no Worked row. When turn_id is missing, the
        // timestamp builds the id instead.
        val duration = payload.long("duration_ms") ?: return null
        val time = line.string("timestamp") ?: ""
        val turn = payload.string("turn_id") ?: time
        return Entry(
            id = "worked:$turn",
            at = time,
            kind = Entry.Kind.Worked,
            durationMs = duration,
        )
    }

    /** Last-turn prompt size against the model's context window. */
    private fun contextOf(payload: JsonObject): Context? {
        val info = payload["info"] as? JsonObject ?: return null
        val usage = info["last_token_usage"] as? JsonObject ?: return null
        // The figure is the total_tokens of the last turn. The context window may be absent, in
        // which case it is passed as null.
        val input = usage.long("total_tokens") ?: return null
        return Context(input, info.long("model_context_window"))
    }

    /** Marker row for a turn that was interrupted. */
    private fun aborted(line: JsonObject): Entry? {
        val payload = line["payload"] as? JsonObject ?: return null
        // These checks are repeated here, so on a task_complete line this returns null even though
        // it is called with the same arguments.
        if (line.string("type") != "event_msg" ||
            payload.string("type") != "turn_aborted" ||
            payload.string("reason") != "interrupted"
        ) return null
        val time = line.string("timestamp") ?: ""
        val turn = payload.string("turn_id") ?: time
        return Entry(
            id = "aborted:$turn",
            at = time,
            kind = Entry.Kind.Event,
            event = Event(Event.Kind.Interrupted),
        )
    }

    private fun exitCodeOf(output: String): Int? {
        // A header decides on its own; otherwise prefer the first non-zero declared code.
        val header = headerOf(output)
        // When headerOf returns a header, only its "Process exited with code n" line counts. A
        // header saying 2 returns 2 even if the body says "exit_code": 0, and a header without
        // that line returns null.
        if (header != null) return exited.find(header)?.groupValues?.get(1)?.toIntOrNull()
        // Example: codes 0 then 1 give 1, only zeros give 0, and no codes at all give null.
        val codes = exitCode.findAll(output).mapNotNull { it.groupValues[1].toIntOrNull() }.toList()
        return codes.firstOrNull { it != 0 } ?: codes.firstOrNull()
    }

    /**
     * File changes from a completed FileChange item: add/delete carry the file content,
     * other changes a unified diff.
     */
    private fun patched(line: JsonObject): Said.Patched? {
        val payload = line["payload"] as? JsonObject
        val item = payload?.get("item") as? JsonObject ?: return null
        if (item.string("type") != "FileChange") return null
        val changes = item["changes"] as? JsonObject ?: return null

        // Each entry in changes becomes hunks, and values that are not objects are skipped. An add
        // or delete builds its hunk from the file content. Any other change type parses its
        // unified diff against move_path when that is non-empty, else against the original path.
        val hunks = changes.flatMap { (path, value) ->
            val change = value as? JsonObject ?: return@flatMap emptyList()
            when (change.string("type")) {
                "add" -> listOfNotNull(addedHunk(path, change.string("content") ?: ""))
                "delete" -> listOfNotNull(removedHunk(path, change.string("content") ?: ""))
                else -> hunksOf(
                    change.string("move_path").orEmpty().ifEmpty { path },
                    change.string("unified_diff") ?: "",
                )
            }
        }

        /** stderr is only kept when the change did not complete. */
        val completed = item.string("status") == "completed"
        // Example: status "failed" with stdout "x" and stderr "err" gives printed "x\nerr" and
        // failed true. Empty strings are filtered out before joining.
        val stderr = if (completed) null else item.string("stderr")
        val merged = listOfNotNull(item.string("stdout"), stderr)
            .filter { it.isNotEmpty() }
            .joinToString("\n")

        return Said.Patched(
            hunks = hunks,
            printed = merged,
            failed = !completed,
            at = line.string("timestamp") ?: "",
        )
    }

    /** Generated image from a completed image_gen item with an absolute savedPath. */
    private fun image(line: JsonObject): Entry? {
        val payload = line["payload"] as? JsonObject
        val item = payload?.get("item") as? JsonObject ?: return null
        // The item also needs a non-empty id and a savedPath starting with "/", or no entry is
        // made.
        if (item.string("kind") != "image_gen.generation" || item.string("status") != "completed") return null
        val id = item.string("id")?.takeIf { it.isNotEmpty() } ?: return null
        val path = item.string("savedPath")?.takeIf { it.startsWith("/") } ?: return null
        return Entry(
            id = id,
            at = line.string("timestamp") ?: "",
            kind = Entry.Kind.Image,
            image = path,
        )
    }

    /** Injected context rather than user text: tagged blocks or AGENTS.md instructions. */
    private fun context(text: String): Boolean {
        // Leading whitespace is ignored, so "  <env>…" counts as injected. Any message starting
        // with "<" is treated this way.
        val head = text.trimStart()
        return head.startsWith("<") || head.startsWith("# AGENTS.md instructions")
    }
}
