package com.elvivia.android.app

import com.elvivia.android.arrangement.Decision
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.elvivia.android.arrangement.decision

/** Tracks answer presses per address: a press holds its address while in flight, and an
 *  answered press keeps its hold until the picture contradicts it. */
class Presses(
    private val runs: suspend (String) -> String?,
    private val read: suspend (String) -> Seen,
    private val keys: suspend (String, List<Step>) -> Unit,
    private val note: (Note) -> Unit,
) {
    /**
     * A present key means held; null marks a press in flight, a Seen the picture an answered press
     * matched.
     */
    private val pressed = mutableMapOf<String, Seen?>()
    private val _held = MutableStateFlow<Set<String>>(emptySet())
    /** The held addresses: presses in flight, and answered presses not yet contradicted. */
    val held: StateFlow<Set<String>> = _held

    suspend fun press(
        address: String,
        agent: String?,
        shown: Decision?,
        steps: List<Step>,
    ): Boolean {
        // A concurrent press on an already held address fails at once.
        if (!hold(address)) return false
        var sent: Seen? = null
        // Early returns still run finally; sent stays null there, so the hold drops.
        return try {
            if (!stillRuns(address, agent)) return false
            val seen = read(address)
            if (seen.prompt != shown?.prompt) {
                note(Note.Changed)
                return false
            }
            // Steps before the first send go as one batch.
            val cut = steps.indexOfFirst { it is Step.Send }.takeIf { it >= 0 } ?: steps.size
            // Steps [A, B, Send, C] give cut 2: [A, B] go first, then [Send, C]; with no Send, all
            // go as one batch.
            if (cut > 0) keys(address, steps.take(cut))
            if (cut < steps.size) {
                // Recheck the agent before sending; a quit voids the press.
                if (!stillRuns(address, agent)) return false
                keys(address, steps.drop(cut))
            }
            // Set only after every batch succeeds, so an exception lets the hold drop.
            sent = seen
            true
        } catch (e: CancellationException) {
            // Cancellation propagates rather than being noted as a failure.
            throw e
        } catch (e: Exception) {
            note(Note.Failed(reason(e)))
            false
        } finally {
            release(address, sent)
        }
    }

    private suspend fun stillRuns(address: String, agent: String?): Boolean {
        val alive = runs(address)
        // A null agent accepts whatever agent is running.
        val live = alive != null && (agent == null || alive == agent)
        if (!live) note(Note.Quit)
        return live
    }

    /** Drops a held answer that the picture no longer shows as [seen]. */
    fun saw(address: String, seen: Seen) = change {
        // In-flight holds are null and skipped, so only answered holds can drop.
        pressed[address]?.let { if (!it.showsAs(seen)) pressed.remove(address) }
    }

    /** Drops every answered press; presses still in flight keep their hold. */
    fun forget() = change { pressed.values.removeAll { it != null } }

    /** True if this caller owns the press; false if the address is already held. */
    private fun hold(address: String): Boolean {
        var owned = false
        change { if (address !in pressed) { pressed[address] = null; owned = true } }
        return owned
    }

    /** Settle the owned hold: an answered press keeps its sight until contradicted; otherwise
     *  the hold drops. */
    private fun release(address: String, answered: Seen?) = change {
        if (answered != null) pressed[address] = answered else pressed.remove(address)
    }

    /** The one write path: every mutation refreshes the published hold set. */
    private fun change(edit: () -> Unit) = synchronized(pressed) {
        edit()
        _held.value = pressed.keys.toSet()
    }
}

/** What a [decision] asks for. A decision without options asks for nothing. */
private val Decision.prompt: Prompt?
    get() = if (options.isEmpty()) null else Prompt(question = question, options = options)

/** What the screen asks now, judged from its text and its status. */
private val Seen.prompt: Prompt?
    get() = decision(screen, status).prompt

/**
 * Whether two sights show the same thing: the same status and the same prompt,
 * and, where nothing is asked, the same screen.
 */
internal fun Seen.showsAs(other: Seen): Boolean =
    status == other.status && prompt == other.prompt &&
        (prompt != null || screen == other.screen)
