package com.elvivia.android.chat

/** One ask and the entries that answer it; the first turn may have no ask. */
class Turn(val message: Entry?, val entries: List<Entry>, val cut: Boolean, val later: Boolean) {
    /**
     * Falls back to the first entry's id, and to an empty string when the turn has neither an ask
     * nor entries.
     */
    val key: String = message?.id ?: entries.firstOrNull()?.id ?: ""

    /** The last assistant entry after the last tool call. */
    val answer: Entry? = entries.drop(entries.indexOfLast { it.kind == Entry.Kind.Tool } + 1)
        .lastOrNull { it.kind == Entry.Kind.Assistant }

    /**
     * With no answer this is entries.size, so every entry is folded into steps and closing stays
     * empty.
     */
    private val answerAt = if (answer == null) entries.size else entries.indexOf(answer)

    /**
     * Only entries before the answer become steps; the first step is timed from the ask.
     */
    private val parts = stepsOf(entries, answerAt, message?.let(::timeOf))

    val steps = parts.first
    val events = parts.second

    val closing = entries.drop(answerAt + 1).filter { it.kind == Entry.Kind.Event }

    private val spans = entries.filter { it.kind == Entry.Kind.Worked && it.durationMs != null }

    /** What ended the reply: the Interrupted event, the answer itself, or what there was. */
    private val stop = entries.firstOrNull(::interrupts) ?: answer ?: entries.lastOrNull()

    /**
     * Recorded Worked spans win. Otherwise it runs from the first entry to stop, clamped at zero,
     * so 10:00:00 to 10:00:05 gives 5000. It is null when either time fails to parse.
     */
    val worked: Long? = spans.takeIf(List<Entry>::isNotEmpty)?.sumOf { it.durationMs!! }
        ?: entries.firstOrNull()?.let(::timeOf)?.let { s -> stop?.let(::timeOf)?.let { e -> (e - s).coerceAtLeast(0L) } }

    /** When the reply ended rather than when the window did. */
    val endedAt = (spans.lastOrNull() ?: stop)?.let(::timeOf)

    val images = entries.filter { it.kind == Entry.Kind.Image }

    val changes = changesOf(entries.mapNotNull { e -> e.tool?.takeIf { it.result != null && !failed(it) && kindOf(it) == StepKind.Edited } })

    val asked: Long?
        get() = message?.let(::timeOf)

    /**
     * A turn followed by another ask counts as finished even while the session works.
     */
    fun finished(working: Boolean): Boolean = later || !working

    /** Whether the turn's last call may still be running shortly after the session stopped. */
    fun catchingUp(sinceStopped: Long): Boolean =
        !later && sinceStopped < CATCH_UP_MS && entries.lastOrNull()?.let(::goesOn) == true

    /** The line that closes a finished turn: how long it worked or when it was stopped, and the
     *  time it ended as [clock] gives it. */
    fun foldLine(working: Boolean, clock: (Long) -> String? = { null }): String? {
        // There is no line while the turn is still going or when nothing was folded into steps.
        if (!finished(working) || steps.isEmpty()) return null
        val label = if (entries.any(::interrupts)) "Stopped after" else "Worked for"
        // Without a time it falls back to the bare "Worked" or "Stopped".
        val head = worked?.let { "$label ${duration(it)}" } ?: if (label == "Worked for") "Worked" else "Stopped"
        return listOfNotNull(head, endedAt?.let(clock)).joinToString(" · ")
    }
}
