package com.elvivia.android.chat

import com.elvivia.android.core.wire
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// Split an exec into per-tool entries. Null when the script can't be read, has no
// split tool call, or has one whose input isn't written out literally.
fun splitExec(call: String, script: String, at: String): Pair<List<Entry>, Said.Split>? {
    val calls = scriptCalls(script) ?: return null
    val tools = calls.withIndex().filter { it.value.name in splitTools }
    if (tools.isEmpty()) return null
    // One split call whose input isn't literal voids the whole split, not just that call.
    if (tools.any { it.value.input == null }) return null

    // The index counts every call in the script, not only split tools, so ids can skip numbers.
    // With calls [other, exec_command], the id is "call#1".
    val entries = tools.map { (index, scriptCall) ->
        Entry(
            id = "$call#$index",
            at = at,
            kind = Entry.Kind.Tool,
            tool = Tool(name = scriptCall.name, input = scriptCall.input!!),
        )
    }
    val splits = tools.map { (index, _) -> "$call#$index" to index }
    return entries to Said.Split(call = call, parts = splits)
}

private val splitTools = setOf("exec_command", "apply_patch")

// The tool calls a script makes, in the order they are written. String literals
// and comments are skipped whole.
// Null stops the walk: a string literal that can't be read.
private fun scriptCalls(script: String): List<ScriptCall>? {
    val calls = mutableListOf<ScriptCall>()
    val scan = Scan(script)
    while (!scan.done) {
        if (scan.atString()) {
            // An unreadable literal leaves the scan position in doubt, so the script is given up.
            if (scan.literal() == null) return null
        } else if (scan.atComment()) {
            scan.comment()
        } else if (scan.word("tools.")) {
            val name = scan.identifier()
            scan.space()
            // A tool name not followed by an opening parenthesis is not recorded as a call.
            if (name.isNotEmpty() && scan.take('(')) {
                scan.space()
                val input = when (name) {
                    "exec_command" -> scan.commandInput()
                    "apply_patch" -> scan.string()?.let(::JsonPrimitive)
                    else -> null
                }
                // Tools other than the split ones are kept with null input and filtered out later.
                calls += ScriptCall(name, input)
            }
        } else {
            scan.at++
        }
    }
    return calls
}

// The records in an exec's output, matched to places by index. A record with an
// "i" and a result object takes that index; every other record fills the lowest
// index not yet taken, in order.
fun execParts(output: String, places: List<Int>): List<ExecPart?> {
    val numbered = mutableMapOf<Int, JsonObject>()
    var run = 0
    output.lineSequence()
        .map { it.trim() }
        .filter { it.startsWith("{") }
        .mapNotNull { line -> runCatching { wire.parseToJsonElement(line) }.getOrNull() as? JsonObject }
        .forEach { part ->
            val index = (part["i"] as? JsonPrimitive)?.intOrNull
            if (index != null && part["result"] is JsonObject) {
                // A later numbered record replaces whatever already holds that index.
                numbered[index] = part
            } else {
                // With index 0 already taken, the first unnumbered record gets 1.
                while (run in numbered) run++
                numbered[run] = part
                run++
            }
        }
    // A place with no matching record maps to null.
    return places.map { i -> numbered[i]?.let(::partOf) }
}

private fun partOf(part: JsonObject): ExecPart {
    val result = part["result"] as? JsonObject
    // A rejected call carries its reason as the output.
    if (result?.string("status") == "rejected") {
        // A reason that isn't a string is kept as its JSON text. A missing reason gives empty
        // output.
        val reason = result["reason"]?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() } ?: ""
        return ExecPart(output = reason, exitCode = null, failed = true)
    }
    // Output and exit code sit in result.value, or else on the record itself.
    val payload = result?.get("value") as? JsonObject ?: part
    return ExecPart(
        output = payload.string("output") ?: "",
        exitCode = payload.long("exit_code")?.toInt(),
        failed = false,
    )
}
