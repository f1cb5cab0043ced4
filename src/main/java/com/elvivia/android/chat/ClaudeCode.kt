package com.elvivia.android.chat

import com.elvivia.android.chat.Entry.Kind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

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
                    ?.let { ms -> Said(entries = listOf(Entry(id, at, Kind.Worked, worked = ms))) }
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
                                    val agent = if (name.runsSubagent()) {
                                        Subagent((input as? JsonObject)?.let { string(it, "subagent_type") })
                                    } else null
                                    entries += Entry(
                                        entryId, at, Kind.Tool,
                                        tool = Tool(name, input, agent = agent),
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
}
