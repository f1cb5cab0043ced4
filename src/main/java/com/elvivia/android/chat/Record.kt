package com.elvivia.android.chat

import com.elvivia.android.core.wire
import java.util.Locale
import kotlinx.serialization.json.jsonObject

// Edit output that starts with one of these means the edit failed.
private val patchFailures = listOf("Failed to apply patch", "apply_patch verification failed", "error:")

fun decoderOf(program: String): Decoder? = when (program) {
    "claude" -> ClaudeCode
    "codex" -> Codex
    else -> null
}

// Whether the path is one of this decoder's sessions: an absolute `.jsonl` path with no empty, `.` or `..`
// parts, lying below the folder its program keeps sessions in.
fun Decoder.holds(path: String): Boolean {
    val root = when (this) {
        ClaudeCode -> "projects"
        Codex -> "sessions"
        else -> return false
    }
    // The first part is the empty text before the leading slash. For "/a/projects/b.jsonl" the
    // parts are a, projects and b.jsonl, which holds for ClaudeCode.
    val parts = path.split('/').drop(1)
    return path.startsWith("/") && path.endsWith(".jsonl") &&
        parts.none { it.isEmpty() || it == "." || it == ".." } &&
        root in parts.dropLast(1)
}

/** Builds its transcript one line at a time. New lines, and older ones as they are scrolled up to. */
class Record(private val decoder: Decoder) {
    val entries: MutableList<Entry> = ArrayList()
    private val tools = LinkedHashMap<String, Int>()
    private val waiting = LinkedHashMap<String, Said.Result>()
    private val launched = LinkedHashMap<String, String>()
    private val finished = LinkedHashMap<String, Said.Finished>()
    private val reports = LinkedHashMap<String, String>()
    private val splits = LinkedHashMap<String, List<Pair<String, Int>>>()
    private val patches = LinkedHashMap<String, Said.Patched>()
    private var unjoined = ArrayList<Unjoined>()

    private var modelId: String? = null
    private var modelName: String? = null
    private var namedId: String? = null
    private var effort: String? = null
    private var context: Context? = null

    /** What the agent was last set up with. The model's name is used only while it names the current model. */
    val setup: Setup get() = Setup(modelName?.takeIf { modelId == null || modelId == namedId } ?: modelId, effort, context)

    fun add(read: Read) {
        when (read) {
            is Read.Line -> add(read.text)
            // A line too large to read shows as a note in its place.
            is Read.Skipped -> entries += Entry(
                "skipped@${read.at}", "", Entry.Kind.Note,
                "Skipped a line of ${megabytes(read.bytes)} MB",
            )
        }
    }

    fun add(line: String) {
        // Lines that are not a JSON object are dropped without a trace.
        val json = runCatching { wire.parseToJsonElement(line).jsonObject }.getOrNull() ?: return
        val said = decoder.decode(json) ?: return

        for (entry in said.entries) {
            // The index is taken before the append, so it is the entry's own position.
            if (entry.tool != null) tools[entry.id] = entries.size
            entries += entry
        }
        said.split?.let { splits[it.call] = it.parts }
        said.patched?.let(::patch)
        for (result in said.results) if (!join(result)) waiting[result.id] = result

        said.finished?.let { done ->
            if (finished.putIfAbsent(done.call, done) == null) refresh(done.call)
        }
        said.report?.let { text ->
            if (reports.putIfAbsent(text.agent, text.text) == null) {
                // A report reaches the step whose result launched that agent; until then it waits
                // in reports.
                launched.entries.find { it.value == text.agent }?.let { refresh(it.key) }
            }
        }

        said.modelId?.let { modelId = it }
        said.modelName?.let { modelName = it; namedId = said.namedId }
        said.effort?.let { effort = it }
        said.context?.let { context = it }
    }

    /** Older lines, in their place from the top, and whatever they answer for with it. */
    fun addEarlier(reads: List<Read>) {
        val earlier = Record(decoder)
        for (read in reads) earlier.add(read)

        // Patches still waiting for their step try again among the older entries.
        for (it in unjoined) earlier.patch(it.patched, it.answered)
        // Patches that still found no step stay waiting in the older reading, so its list replaces
        // ours rather than adding to it.
        unjoined = earlier.unjoined

        // Results still waiting may answer a step among the older entries.
        for (result in waiting.values.toList()) if (earlier.join(result)) waiting.remove(result.id)

        splits.putAll(earlier.splits)
        patches.putAll(earlier.patches)

        // Older entries go in front, so every known step index moves down by their count; the
        // older reading's own indices already start at zero.
        tools.replaceAll { _, i -> i + earlier.entries.size }
        tools.putAll(earlier.tools)
        waiting.putAll(earlier.waiting)
        entries.addAll(0, earlier.entries)
        launched.putAll(earlier.launched)
        finished.putAll(earlier.finished)
        reports.putAll(earlier.reports)

        // Delegations may now have launches, finishes or reports from either reading.
        tools.keys.forEach(::refresh)

        // Values from newer lines win; the older reading only fills what is still unknown.
        modelId = modelId ?: earlier.modelId
        // The name and the id it named travel together, so setup can tell whether the name is
        // stale.
        if (modelName == null) { modelName = earlier.modelName; namedId = earlier.namedId }
        effort = effort ?: earlier.effort
        context = context ?: earlier.context
    }

    /** One result to the step it answers. If that step is not on this reading yet, the caller waits. */
    private fun join(result: Said.Result): Boolean {
        val index = tools[result.id]
        if (index != null) {
            val entry = entries[index]
            val tool = entry.tool!!
            val kind = kindOf(tool)
            val patched = patches[result.id]

            // The exit code, only when the tool reports one and no patch has answered the step.
            val code = result.exitCode?.takeIf { patched == null && saysAnExitCode(tool, kind) }

            // A patch's own output wins. An edit whose output opens with a known failure counts as failed.
            val text = patched?.printed ?: result.text
            // The failure prefixes are checked only when no exit code is kept, and a patch's own
            // failure flag also counts.
            val failed = (code == null && kind == StepKind.Edited && patchFailures.any { text.startsWith(it) }) ||
                result.isError || patched?.failed == true

            entries[index] = entry.copy(tool = tool.copy(
                result = text,
                isError = failed,
                exitCode = code,

                // The result's hunks, else those the step already had.
                hunks = result.hunks ?: tool.hunks,
                resultAt = result.at.takeIf(String::isNotEmpty),
            ))
            // The agent id is kept so that a later report for that agent can find this step.
            result.agent?.let { launched[result.id] = it }
            refresh(result.id)
            return true
        }

        // A result for a split step is divided among its parts, once every part's step has been seen.
        val parts = splits[result.id] ?: return false
        // If any part's step is still unseen, the result waits so that no part misses its share.
        if (parts.any { it.first !in tools }) return false

        // A part with no slice of its own in the output gets the whole text and no exit code.
        val split = execParts(result.text, parts.map { it.second })
        for ((i, part) in parts.withIndex()) {
            join(Said.Result(
                part.first, isError = result.isError || split[i]?.failed == true,
                text = split[i]?.output ?: result.text,
                exitCode = split[i]?.exitCode, at = result.at,
            ))
        }
        return true
    }

    /** Whether the step is among those answered, directly or as a part of an answered split. */
    private fun patchAnswers(answered: Set<String>, id: String): Boolean =
        id in answered || answered.any { answer ->
            splits[answer]?.any { (slot, _) -> slot == id } == true
        }

    /**
     * One edit, to the first `apply_patch` step still open to one. If there is none, it waits in
     * [unjoined]. [answered] is the steps already answered, which it does not go to.
     */
    private fun patch(patched: Said.Patched, answered: Set<String> = emptySet()) {
        val i = entries.indexOfFirst { e ->
            e.tool?.name == "apply_patch" && e.tool.result == null &&
                e.id !in patches && !patchAnswers(answered, e.id)
        }
        if (i < 0) {
            // Steps whose results are still waiting count as answered too, so an earlier reading
            // will not give this patch a step that a result is due to fill.
            unjoined.add(Unjoined(patched, answered + waiting.keys))
            return
        }
        entries[i] = entries[i].copy(tool = entries[i].tool!!.copy(
            result = patched.printed, isError = patched.failed, hunks = patched.hunks.ifEmpty { null },
            resultAt = patched.at.takeIf(String::isNotEmpty),
        ))
        // Keying by step id keeps a later patch from taking this step, and lets a later result
        // show the patch's output.
        patches[entries[i].id] = patched
    }

    private class Unjoined(val patched: Said.Patched, val answered: Set<String>)

    /** Brings a delegation step's subagent up to date with what is known of it. */
    private fun refresh(id: String) {
        val i = tools[id] ?: return
        val entry = entries[i]
        val sub = entry.tool!!.subagent ?: return
        var updated = Subagent(sub.type)
        val done = finished[id]
        val thread = launched[id]
        if (thread != null || done != null) {
            updated = updated.copy(
                status = done?.status ?: Subagent.Status.Running,
                durationMs = done?.durationMs,
                tokens = done?.tokens,
                calls = done?.calls,
                report = thread?.let { reports[it] },
            )
        } else if (entry.tool.result != null) {
            // With no launch or finish seen, the step's own result and times stand in.
            updated = updated.copy(
                status = if (entry.tool.isError) Subagent.Status.Failed else Subagent.Status.Completed,
                durationMs = timeOf(entry.tool.resultAt ?: "")?.let { e ->
                    timeOf(entry.at)?.let { s -> (e - s).coerceAtLeast(0) }
                },
                report = entry.tool.result,
            )
        }
        /**
         * The entry is rewritten only when the subagent actually changed.
         */
        if (updated != sub) entries[i] = entry.copy(tool = entry.tool.copy(subagent = updated))
    }
}

// Megabytes, with one decimal below ten and whole ones from there.
private fun megabytes(bytes: Long): String {
    // For example, 5,242,880 bytes gives "5.0" and 15,728,640 bytes gives "15".
    val m = bytes / 1_048_576.0
    return if (m < 10) "%.1f".format(Locale.ROOT, m) else m.toLong().toString()
}
