package com.elvivia.android.chat

// One thing the agent did, made of the entries that belong to it.
data class Step(val kind: StepKind, val entries: List<Entry>, val next: Entry?, val after: Long?) {
    // A stable key, for identity.
    val key get() = entries.first().id

    // A summary of what the step did, such as "Explored 3 files" or "Ran 12 commands".
    fun did(): String {
        val calls = entries.mapNotNull { it.tool }
        return when (kind) {
            StepKind.Explored -> {
                // Two reads of one path count as one file, while every call that reads no file
                // counts as a search.
                val files = calls.map { fileRead(it) }.filter { it.isNotEmpty() }.distinct().size
                "Explored " + listOfNotNull(
                    counted(files, "file"),
                    counted(calls.count { fileRead(it).isEmpty() }, "search"),
                ).joinToString(", ")
            }
            // One command is shown as code; otherwise the commands are counted
            StepKind.Ran -> {
                // Only a single call is shown as code; a blank first line falls back to the count.
                val command = calls.singleOrNull()?.let { firstLine(commandOf(it)) }.orEmpty()
                "Ran " + if (command.isNotEmpty()) code(command) else counted(calls.size, "command")
            }
            StepKind.Edited -> {
                // A lone changed file is named, more are counted. Failed calls are left out of the changes;
                // when none is left, the name falls back to any change
                val changes = changesOf(calls.filterNot { failed(it) })
                // When there are no changes and the fallback finds none either, the name is null
                // and the count is used instead.
                val name = if (changes.size <= 1) {
                    (changes.firstOrNull() ?: changesOf(calls).firstOrNull())?.path?.substringAfterLast('/')
                } else null
                listOf(
                    "Edited ${name ?: "${changes.size} files"}",
                    plusMinus(changes.sumOf { it.added }, changes.sumOf { it.removed }),
                ).filter { it.isNotEmpty() }.joinToString(" ")
            }
            // after is the start time; the length runs to the last entry's time. With no start, it
            // is just "Thought".
            StepKind.Thought -> "Thought" + if (after != null) timeOf(entries.last())?.let { " for ${duration(it - after)}" }.orEmpty() else ""
            StepKind.Said, StepKind.Note -> firstLine(entries.first().text)
            StepKind.Image -> "Made ${entries.first().image.substringAfterLast('/')}"
            // Takes the first call, so an Other step needs at least one entry with a tool.
            StepKind.Other -> calls.first().let { call -> subAgent(call)?.let { "Ran a subagent: $it" } ?: "Used ${call.name}" }
        }
    }

    /**
     * Uses the last non-blank text, stripping bold marks and leading #, so "## **Plan**" gives
     * "Plan".
     */
    val thought get() = if (kind == StepKind.Thought) entries.lastOrNull { it.text.isNotBlank() }?.text?.let {
        firstLine(it).replace("**", "").trimStart('#').trim().ifEmpty { null }
    } else null

    // How many of the step's tool calls failed
    val failures get() = entries.count { it.tool?.let { tool -> failed(tool) } == true }

    /**
     * Only the latest step can run. A Thought counts as running until an entry follows it.
     */
    val running get() = next == null && (kind == StepKind.Thought || goesOn(entries.last()))

    /**
     * Null when nothing failed, so line() leaves it out.
     */
    fun failed() = failures.takeIf { it > 0 }?.let { "$it failed" }

    fun line() = listOfNotNull(did(), failed()).joinToString(" · ")

    // What the step is doing right now, in the present tense ("Reading", "Running"): the live counterpart to did.
    fun doing(): String {
        val call = entries.last().tool
        if (kind == StepKind.Thought || call == null) return THINKING
        // Thought has already returned here, so Said, Note, Image and Other all fall to the else
        // branch.
        return when (kind) {
            StepKind.Ran -> "Running ${code(firstLine(commandOf(call)))}"
            StepKind.Edited -> "Editing ${editsOf(call).firstOrNull()?.path?.substringAfterLast('/').orEmpty()}"
            StepKind.Explored -> {
                fileRead(call).ifEmpty { null }?.let { "Reading ${it.substringAfterLast('/')}" }
                    ?: listOfNotNull("Searching", searchedFor(call).ifEmpty { null }?.let { "\"$it\"" }).joinToString(" ")
            }
            else -> "Running ${subAgent(call)?.let { "a subagent: $it" } ?: call.name}"
        }
    }

    // Whether this is the latest step and its last entry still goes on
    val runsCall get() = next == null && goesOn(entries.last())
}
