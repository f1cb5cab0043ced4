package com.elvivia.android.chat

import com.elvivia.android.core.wire
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Extracting conversation from tool calls
// The actions read as one story — what the agent looked at, ran, and changed — so each
// provider's tool calls need a shared reading.
//
// Every agent annotates its tool calls a little differently, but they all name the files they
// touch and the commands they run somewhere. The reading below finds them — the file path, the
// command spelled out. Anything it can't make out falls to the most neutral reading, `Other`.

// what kind of tool this is

/// The coarse group of a tool call. Decisions are based on the tool name and its input;
/// for code mode's `exec`, which wraps a script, the real identity lives in the script.
fun kindOf(tool: Tool): StepKind = when (tool.name) {
    "Read", "NotebookRead", "Grep", "Glob", "LS", "WebFetch", "WebSearch",
    "view_image", "web_search" -> StepKind.Explored
    "Bash" -> StepKind.Ran
    "Edit", "MultiEdit", "Write", "NotebookEdit", "apply_patch" -> StepKind.Edited
    // Codex's shell: read and search invocations (cat/sed/rg) summarise as Explored,
    // everything else as Ran.
    in codexShells -> when {
        // A search returns "", which is non-null, so searches count as Explored too.
        explores(commandOf(tool)) != null -> StepKind.Explored
        else -> StepKind.Ran
    }
    // Codex code mode: classified by the tools its script calls.
    "exec" -> {
        val called = scriptTools(tool)
        when {
            // a patch anywhere in the script makes it an edit.
            "apply_patch" in called -> StepKind.Edited
            "exec_command" in called -> StepKind.Ran
            // Only a script calling view_image alone is Explored; apply_patch is checked before
            // exec_command, so a script with both is Edited.
            called == setOf("view_image") -> StepKind.Explored
            else -> StepKind.Other
        }
    }
    else -> StepKind.Other
}

/// Whether the step's result carries an exit code worth naming: runs and edits,
/// Codex shell calls, and code-mode calls (`exec`).
fun saysAnExitCode(tool: Tool, kind: StepKind): Boolean =
    kind == StepKind.Ran || kind == StepKind.Edited || tool.name in codexShells || tool.name == "exec"

// Output functions

/// What a shell command explores, when it only reads or searches:
/// the file a read targets (`cat foo.swift`), or "" for a search. Any
/// redirection, pipe, or chain makes it a real run, and gives null.
private fun explores(command: String): String? {
    val words = command.split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Any of | ; & > anywhere, even inside quotes, makes it a run. "sed -n 1,5p Foo.kt" gives
    // "Foo.kt", while "rg foo | head" gives null.
    if (words.isNotEmpty() && command.none { it in "|;&>" }) {
        when (words[0]) {
            in readWords -> return words.last()
            in searchWords -> return ""
        }
    }
    return null
}

/// The file a read was pointed at: the `file_path` or `path` it ran with, the
/// `path:` a code-mode script names, or the file a one-shot `sed`/`cat` through
/// the shell read instead. Empty when no file can be named.
fun fileRead(tool: Tool): String {
    val input = tool.input as? JsonObject
    return when (tool.name) {
        "view_image" -> input?.string("path") ?: ""
        "Read", "NotebookRead" -> input?.string("file_path") ?: ""
        // code mode names the file as a `path:` argument in its script.
        "exec" -> scriptPath.find(scriptOf(tool))?.groupValues?.get(1) ?: ""
        // A shell one-liner that only reads still looks like a read.
        else -> explores(commandOf(tool)) ?: ""
    }
}

/// The shell line a Ran step is running: the command string as given, or one
/// rebuilt from an argv.
fun commandOf(tool: Tool): String {
    // Only the first cmd: literal is used; if it fails to decode, the result is "".
    if (tool.name == "exec") return literalsAfter(scriptCmd, scriptOf(tool)).firstOrNull()?.let { unquoted(it) } ?: ""
    val input = tool.input as? JsonObject ?: return ""
    // Codex's exec_command spells it "cmd"; everyone else's is a "command".
    input.string("cmd")?.takeIf { it.isNotEmpty() }?.let { return it }
    val command = input["command"]
    (command as? JsonPrimitive)?.contentOrNull?.let { return it }
    // Non-string argv elements are dropped before joining.
    val argv = (command as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: return ""
    // A shell argv (["/bin/zsh", "-lc", script]) is unwrapped back to the
    // original command.
    if (argv.size >= 3 && (argv[1] == "-lc" || argv[1] == "-c")) return argv[2]
    return argv.joinToString(" ")
}

/// What a Ran tool actually printed, without the agent's framing around it:
/// a leading "Exit code N" line on a failed Claude shell call is dropped, and
/// Codex's bookkeeping around the output is removed.
fun printedOf(tool: Tool): String {
    val result = tool.result ?: return ""
    if (tool.name in codexShells && headerOf(result) != null) {
        return result.substring(headerOf(result)!!.length)
            .removePrefix("Output:").removePrefix("\n")
    }
    // Codex's code mode answers in JSON envelopes, one per line starting with "{".
    // When any of them carry output, only those outputs are shown, with the
    // trailing newlines each one picks up trimmed.
    if (tool.name == "exec") {
        // Lines not starting with "{" and lines that fail to parse are skipped, not treated as
        // errors.
        val outputs = result.lineSequence()
            .filter { it.startsWith("{") }
            .mapNotNull { line -> (runCatching { wire.parseToJsonElement(line) }.getOrNull() as? JsonObject)?.let(::outputOf) }
            .toList()
        if (outputs.isNotEmpty()) {
            // An envelope whose output came back empty carries nothing of its
            // own; drop it rather than leave a blank block behind.
            return outputs.map { it.trimEnd('\n') }.filter { it.isNotEmpty() }.joinToString("\n")
        }
        // No envelope output — fall back to everything after the first
        // "Output:" line, or the whole result when there is none.
        val lines = result.lines()
        // Unlike headerOf, the line is trimmed, so an indented "Output:" still counts; everything
        // up to and including it is dropped.
        return lines.indexOfFirst { it.trim() == "Output:" }
            .takeIf { it >= 0 }?.let { lines.drop(it + 1).joinToString("\n") }
            ?: result
    }
    if (tool.exitCode != null && tool.exitCode != 0 &&
        result.lineSequence().first().trim() == "Exit code ${tool.exitCode}"
    ) {
        // Applies only when the first line names this very nonzero code; a one-line result becomes
        // "".
        return result.substringAfter('\n', "")
    }
    return result
}

/// The wrapper header a Codex shell card opens its result with — the metadata
/// lines ("Chunk ID:", "Wall time:", "Process exited…") before the "Output:"
/// line — each followed by a newline. Null when the result doesn't have that
/// shape, so nobody guesses where the output starts.
fun headerOf(result: String): String? {
    val lines = result.lines()
    val start = lines.indexOf("Output:")
    // -1 means no "Output:" line, and 0 means no header lines before it; both give null.
    if (start < 1) return null
    val head = lines.subList(0, start)
    return if (head.all { line -> headerLabels.any { line.startsWith(it) } }) {
        // The trailing newline makes the length cover up to the "Output:" line, so
        // substring(length) in printedOf starts exactly at "Output:".
        head.joinToString("\n", postfix = "\n")
    } else null
}

/// The output a code-mode envelope carries: its own `output`, or the one
/// inside `result.value`.
private fun outputOf(o: JsonObject): String? =
    o.string("output") ?: ((o["result"] as? JsonObject)?.get("value") as? JsonObject)?.string("output")

// Threading

/// The agent running under a tool, if it runs one at all — `Task`/`Agent` under
/// Claude, `spawn_agent` under Codex. The member naming it varies, so both
/// `description` and `task_name` are tried.
fun subAgent(tool: Tool): String? {
    if (!runsSubagent(tool.name)) return null
    val input = tool.input as? JsonObject
    return input?.string("description")?.takeIf { it.isNotEmpty() }
        ?: input?.string("task_name")?.takeIf { it.isNotEmpty() }
}

fun runsSubagent(name: String): Boolean = name in setOf("Task", "Agent", "spawn_agent")

/// The prompt text of a threaded tool.
fun subagentTask(tool: Tool): String? =
    (tool.input as? JsonObject)?.string("prompt")?.takeIf { it.isNotEmpty() }


// Helpers

/// the first line of the pattern or query that the tool searched on
fun searchedFor(tool: Tool): String {
    val input = tool.input as? JsonObject ?: return ""
    // An empty pattern falls through to the query.
    input.string("pattern")?.takeIf { it.isNotEmpty() }?.let { pattern ->
        return pattern.lineSequence().first()
    }
    return (input.string("query") ?: "").lineSequence().first()
}

/// the patches a code-mode call `exec` passes to `apply_patch`, in the order
/// the script makes those calls.
fun scriptPatches(tool: Tool): List<String> =
    literalsAfter(scriptPatch, scriptOf(tool))
        .mapNotNull(::unquoted)
        .toList()

/// The literal's value with its JSON escapes undone; null if it isn't a valid
/// JSON string body.
private fun unquoted(literal: String): String? =
    runCatching {
        // Wrapping the body in quotes lets the JSON decoder undo escapes, e.g. a\nb becomes a and
        // b on two lines; a bad escape gives null.
        wire.decodeFromString<String>("\"" + literal + "\"")
    }.getOrNull()

// Code Mode helpers

/// The script a code-mode call sent, carried as the input's string; empty for
/// any other tool.
private fun scriptOf(tool: Tool): String =
    if (tool.name != "exec") "" else (tool.input as? JsonPrimitive)?.contentOrNull ?: ""

/// The tools the script calls, by the names after `tools.`.
private fun scriptTools(tool: Tool): Set<String> = scriptTool.findAll(scriptOf(tool)).map { it.groupValues[1] }.toSet()

/// The double-quoted literals right after each match of [start], each up to
/// the closing quote that isn't escaped — the script's strings hold characters
/// (newlines in the patch bodies) that no regex could safely stop at.
private fun literalsAfter(start: Regex, script: String): Sequence<String> = sequence {
    var from = 0
    while (true) {
        val match = start.find(script, from) ?: return@sequence
        // Both regexes passed here end on the opening quote, so the literal starts right after the
        // match.
        var index = match.range.last + 1
        while (index < script.length && script[index] != '"')
            // A backslash skips the character after it, so an escaped quote (\") never ends the
            // literal; a trailing lone backslash pushes index past the end and is caught below.
            index += if (script[index] == '\\') 2 else 1
        // An unterminated literal ends the whole sequence, yielding nothing for it or any later
        // match.
        if (index >= script.length) return@sequence
        yield(script.substring(match.range.last + 1, index))
        // The next search resumes past the closing quote, so text inside a literal already read is
        // never matched as a new start.
        from = index + 1
    }
}

// Constants

private val codexShells = setOf("shell", "local_shell", "shell_command", "exec_command", "container.exec")

private val readWords  = setOf("cat", "sed", "head", "tail", "nl", "less", "bat")

private val searchWords = setOf("rg", "grep", "find", "fd", "ls", "tree")

/// The labels in the header a Codex shell card opens its result with; a
/// header line must start with one of them.
private val headerLabels = listOf(
    "Chunk ID:", "Wall time:", "Process exited with code",
    "Process running with session ID", "Original token count:",
)

/**
 * Matches lowercase-and-underscore names, e.g. "tools.apply_patch(" gives apply_patch.
 */
private val scriptTool = Regex("tools\\.([a-z_]+)\\(")
private val scriptCmd = Regex("cmd:\\s*\"")
private val scriptPatch = Regex("tools\\.apply_patch\\(\\s*\"")
/**
 * Only the first path: literal is taken, ending at its first quote.
 */
private val scriptPath = Regex("path:\\s*\"([^\"]*)\"")
