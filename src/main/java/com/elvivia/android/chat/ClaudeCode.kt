package com.elvivia.android.chat

import com.elvivia.android.chat.Entry.Kind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Claude Code ↔ `Said`.
 *
 * A normalizer, not a parser: every field worth keeping is already an exact
 * field in this format, so each one maps across. What remains is deciding
 * what is *said* and what is *noise*:
 *  - tool output that is never chat (the patch) is pulled out onto the
 *    `Said.Result` it belongs to
 *  - lines the transcript records for the machine, not the reader
 *    (sidechains, compaction summaries) are dropped outright
 *  - metadata lines only carry a finish or report notice
 */
object ClaudeCode : Decoder {

    /**
     * Order matters here: sidechain and compaction-summary lines are dropped before the meta
     * check, and meta lines are read before the uuid check, so a meta line needs no uuid to carry
     * its notices.
     */
    override fun decode(line: JsonObject): Said {
        val type = string(line, "type")
        val id = string(line, "uuid")

        // Sidechains are a subagent's private working, kept in its own file.
        if (bool(line, "isSidechain") || bool(line, "isCompactSummary")) return Said()

        // Metadata lines are read only for their finish and report notices.
        if (bool(line, "isMeta")) {
            val body = contentText(line)
            return Said(finished = finishedOf(body), report = reportOf(body))
        }

        // A missing timestamp becomes an empty string rather than stopping the line.
        val at = string(line, "timestamp").orEmpty()
        // Every line past this point needs an id for its entries, so a line without a uuid yields
        // nothing.
        if (id == null) return Said()

        return when (type) {
            "attachment" -> attached(line, id, at)

            // Compaction has a boundary line; the summary, tagged separately,
            // is caught above and dropped.
            "system" -> when (string(line, "subtype")) {
                "compact_boundary" -> Said(entries = listOf(compacted(line, id, at)))
                "turn_duration" -> long(line, "durationMs")
                    ?.let { ms -> Said(entries = listOf(Entry(id, at, Kind.Worked, durationMs = ms))) }
                    ?: Said()
                else -> Said()
            }

            "user", "assistant" -> {
                val message = line["message"] as? JsonObject ?: return Said()

                // A user line carrying a finish notice stands for that notice alone.
                if (type == "user") finishedOf(contentText(line))?.let { return Said(finished = it) }

                // A message without content yields nothing, not even the assistant setup.
                val content = message["content"] ?: return Said()
                val kind = if (type == "user") Kind.User else Kind.Assistant
                val setup = if (type == "assistant") setupOf(line, message) else Said()

                return when (content) {
                    is JsonPrimitive -> {
                        // A non-string primitive such as null still keeps the assistant setup.
                        val text = content.contentOrNull ?: return setup
                        // Injected user text is not shown.
                        if (type == "user" && injected(text)) return Said()
                        setup.copy(entries = listOf(decodeTextEntry(type, at, kind, id, text)))
                    }
                    is JsonArray -> {
                        // Non-object blocks are filtered out first, so both the index and the size
                        // count only object blocks.
                        val blocks = content.filterIsInstance<JsonObject>()
                        val entries = mutableListOf<Entry>()
                        val results = mutableListOf<Said.Result>()

                        // An async launch names the agent whose results
                        // are tied to this line's tool results.
                        val launched = line["toolUseResult"] as? JsonObject
                        // Every tool result on this line shares the same watched agent, or none.
                        var watching: String? = null
                        if (launched != null &&
                            (bool(launched, "isAsync") || string(launched, "status") == "async_launched")
                        ) {
                            watching = string(launched, "agentId")
                        }

                        blocks.forEachIndexed { n, block ->
                            // One block per message keeps the message's own
                            // id; more separate by index.
                            val eid = if (blocks.size > 1) "$id/$n" else id
                            when (string(block, "type")) {
                                "text" -> {
                                    val text = string(block, "text").orEmpty()
                                    if (type == "user" && injected(text)) return@forEachIndexed
                                    entries += decodeTextEntry(type, at, kind, eid, text)
                                }
                                "thinking" -> {
                                    val thinking = string(block, "thinking")
                                    if (!thinking.isNullOrEmpty()) {
                                        entries += Entry(eid, at, Kind.Thinking, text = thinking)
                                    }
                                }
                                "tool_use" -> {
                                    val name = string(block, "name").orEmpty()
                                    val input = block["input"] ?: JsonNull
                                    // The block's own id is used so that a later tool_result can
                                    // match it through tool_use_id.
                                    val entryId = string(block, "id") ?: eid
                                    val agent = if (runsSubagent(name)) {
                                        Subagent((input as? JsonObject)?.let { string(it, "subagent_type") })
                                    } else null
                                    entries += Entry(
                                        entryId, at, Kind.Tool,
                                        tool = Tool(name, input, subagent = agent),
                                    )
                                }
                                "tool_result" -> {
                                    val text = textOf(block["content"])
                                    // The exit code is null when the pattern does not match or its
                                    // group is not an integer.
                                    val code = exitCode.find(text)?.groupValues?.get(1)?.toIntOrNull()
                                    // A result without tool_use_id cannot be matched to its tool
                                    // and is dropped.
                                    string(block, "tool_use_id")?.let { use ->
                                        results += Said.Result(
                                            use, text, bool(block, "is_error"), at, code, watching,
                                            patchedHunks(line),
                                        )
                                    }
                                }
                            }
                        }

                        setup.copy(entries = entries, results = results)
                    }
                    else -> setup
                }
            }

            else -> Said()
        }
    }

    /**
     * Only user text is checked for an interrupt. Assistant text always stays as plain text.
     */
    private fun decodeTextEntry(type: String?, at: String, kind: Kind, id: String, text: String): Entry {
        // A user's interrupt notice becomes an interrupted event.
        if (type == "user" && interrupt(text)) {
            return Entry(id, at, Kind.Event, event = Event(Event.Kind.Interrupted))
        }
        return Entry(id, at, kind, text = text)
    }

    private fun string(o: JsonObject, key: String): String? = o.string(key)

    private fun bool(o: JsonObject, key: String): Boolean = o.bool(key)

    private fun long(o: JsonObject, key: String): Long? = o.long(key)
}

/** Model, reasoning effort and context size of one assistant message; a `<synthetic>` model yields nothing. */
internal fun setupOf(line: JsonObject, message: JsonObject): Said {
    val model = message.string("model")
    if (model == "<synthetic>") return Said()
    // Context is the sum of whichever of the three input counts are present, e.g. 1200 + 300 +
    // 40000 = 41500; with none present it stays null.
    val spent = (message["usage"] as? JsonObject)
        ?.let { usage ->
            listOf("input_tokens", "cache_creation_input_tokens", "cache_read_input_tokens")
                .mapNotNull(usage::long)
        }
    val effort = line.string("effort")
    return Said(
        modelId = model,
        effort = effort,
        context = spent?.takeIf(List<Long>::isNotEmpty)?.let { Context(it.sum()) })
}

/** What the tool did to the file: hunks from its structured patch, the whole file for a created one. */
internal fun patchedHunks(line: JsonObject): List<Hunk>? {
    val result = line["toolUseResult"] as? JsonObject ?: return null
    val path = result.string("filePath") ?: return null
    result["structuredPatch"]?.let { patch ->
        val hunks = (patch as? JsonArray)?.mapNotNull { value ->
            val hunk = value as? JsonObject ?: return@mapNotNull null
            val lines = (hunk["lines"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: return@mapNotNull null
            val oldStart = hunk.long("oldStart") ?: return@mapNotNull null
            val newStart = hunk.long("newStart") ?: return@mapNotNull null
            // Offsets outside the Int range wrap on conversion.
            Hunk(path, oldStart.toInt(), newStart.toInt(), lines)
        } ?: emptyList()
        // An empty or unreadable patch falls through, so a created file still yields its whole
        // content.
        if (hunks.isNotEmpty()) return hunks
    }
    if (result.string("type") == "create") {
        val content = result.string("content").orEmpty()
        addedHunk(path, content)?.let { return listOf(it) }
    }
    return null
}

/** A user line's text — the string itself, or the text blocks of a block array. */
internal fun contentText(line: JsonObject): String {
    val content = (line["message"] as? JsonObject)?.get("content") ?: return ""
    return when (content) {
        is JsonPrimitive -> content.contentOrNull ?: ""
        is JsonArray -> content.mapNotNull {
            val obj = it as? JsonObject ?: return@mapNotNull null
            if (obj.string("type") != "text") return@mapNotNull null
            obj.string("text")
        }.joinToString("\n")
        else -> ""
    }
}

/** A finished subagent, read from a `<task-notification>` block. */
internal fun finishedOf(text: String): Said.Finished? {
    if (text.trimStart().startsWith("<task-notification>").not()) return null
    // Only the first occurrence counts; it is non-greedy and may span lines.
    fun tag(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL)
        .find(text)?.groupValues?.get(1)?.trim()
    // The key must stand as a whole word, then any non-word characters, then digits, so
    // "tool_uses: 7" gives 7.
    fun count(key: String) = Regex("""\b$key\b\W*(\d+)""").find(tag("usage").orEmpty())
        ?.groupValues?.get(1)?.toLongOrNull()
    val id = tag("tool-use-id")
    if (id.isNullOrEmpty()) return null
    return Said.Finished(
        call = id,
        status = when (tag("status")) {
            "completed" -> Subagent.Status.Completed
            "failed" -> Subagent.Status.Failed
            "killed" -> Subagent.Status.Killed
            else -> return null
        },
        tokens = count("subagent_tokens"),
        calls = count("tool_uses")?.toInt(),
        durationMs = count("duration_ms"),
    )
}

private const val REPORT_FOLLOWS = "The report follows:"

/**
 * This is anchored at the start and accepts negative codes.
 */
internal val exitCode: Regex = Regex("""^Exit code (-?\d+)""")

/** A subagent's report, from an `<agent-message>` that carries one. */
internal fun reportOf(text: String): Said.Report? {
    val opener = Regex("""<agent-message from="([^"]+)">""").find(text) ?: return null
    // The body runs to the first closing tag, or to the end of the text if there is none.
    val body = text.substring(opener.range.last + 1).substringBefore("</agent-message>")
    if (REPORT_FOLLOWS !in body) return null
    // Only text after the first marker is kept, each line losing up to two leading spaces.
    val report = body.substringAfter(REPORT_FOLLOWS).lines()
        .joinToString("\n") { it.removePrefix("  ") }
        .trim().trimEnd('\n')
    return Said.Report(opener.groupValues[1], report)
}

/** Whether the text marks a user interrupt. */
internal fun interrupt(text: String): Boolean = text.trimStart().startsWith("[Request interrupted by user")

internal fun compacted(line: JsonObject, id: String, at: String): Entry {
    val meta = line["compactMetadata"] as? JsonObject
    fun count(key: String) = (meta?.get(key) as? JsonPrimitive)?.longOrNull
    return Entry(id, at, Entry.Kind.Event,
        event = Event(Event.Kind.Compacted, count("preTokens"), count("postTokens")))
}

/** A model switch, a finished subagent, a report, or a prompt the operator queued. */
internal fun attached(line: JsonObject, id: String, at: String): Said {
    val attachment = line["attachment"] as? JsonObject ?: return Said()
    if (attachment.string("type") == "model") {
        val identity = attachment["identity"] as? JsonObject
        return Said(
            modelName = identity?.string("marketingName")?.takeIf(String::isNotEmpty),
            namedId = identity?.string("modelId"),
        )
    }
    if (attachment.string("type") != "queued_command") return Said()
    val text = attachment.string("prompt").orEmpty()
    // These are checked before the human-prompt filter, because injected() would otherwise reject
    // a task-notification outright.
    finishedOf(text)?.let { return Said(finished = it) }
    reportOf(text)?.let { return Said(report = it) }
    // Only prompts typed by a human become user entries; CLI-injected tags are excluded.
    if (attachment.string("commandMode") != "prompt" ||
        (attachment["origin"] as? JsonObject)?.string("kind") != "human" ||
        injected(text)) return Said()
    return Said(entries = listOf(Entry(id, at, Entry.Kind.User, text)))
}

/** Whether the text starts with one of the tags the CLI injects as a prompt. */
internal fun injected(text: String): Boolean {
    val trimmed = text.trimStart()
    return tags.any { trimmed.startsWith(it) }
}

private val tags = listOf("<command-name>", "<command-message>",
    "<command-args>", "<local-command-stdout>", "<local-command-caveat>", "<system-reminder>",
    "<task-notification>")

/**
 * Unlike contentText, any block with a text field counts, whatever its type.
 */
fun textOf(content: JsonElement?): String = when (content) {
    is JsonPrimitive -> content.contentOrNull ?: ""
    is JsonArray -> content.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        obj.string("text")
    }.joinToString("\n")
    else -> ""
}

fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * An absent or non-boolean value reads as false.
 */
fun JsonObject.bool(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
