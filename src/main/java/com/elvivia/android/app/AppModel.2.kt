package com.elvivia.android.app

import com.elvivia.android.arrangement.AgentState
import com.elvivia.android.arrangement.decision
import com.elvivia.android.arrangement.stateOf
import com.elvivia.android.core.Status
import com.elvivia.android.core.Terminal
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

const val FOLLOW_READS = 3

internal val noticed = setOf(AgentState.Blocked, AgentState.Done, AgentState.Error)

private val READ_AGAIN = 300.milliseconds

private val ASK_AGAIN = 1.seconds

// Time within which a report is expected.
internal val REPORT_WITHIN = 5.seconds

// Drops the link; the machine is kept only when it is the one shown.
fun away(live: Live, shown: String?): Live =
    if (shown != null && live.machine == shown) live.copy(link = Link.Idle)
    else Live(null, Link.Idle, emptyMap(), null, null)

// Reads up to `reads` times, `settle` apart, handing each reading to `kept`.
// Stops early once a reading comes in and the turn is not held. If the agent is
// then blocked with no choices seen, reads on.
suspend fun followPress(
    terminal: () -> Terminal?,
    read: suspend () -> String?,
    kept: (String) -> Unit,
    held: () -> Boolean,
    readOn: () -> Unit,
    reads: Int = FOLLOW_READS,
    settle: Duration = SETTLE,
) {
    // Holds only the last attempt's result, so a failed final read leaves it null even after
    // earlier readings.
    var seen: String? = null
    for (attempt in 1..reads) {
        delay(settle)
        seen = try {
            read()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine ends the loop instead of counting as a
            // failed read.
            throw e
        } catch (e: Exception) {
            // Any other failure counts as no reading, and `kept` is not called.
            null
        }?.also(kept)
        // While the turn is held, it reads on even after a reading arrives.
        if (seen != null && !held()) break
    }
    val t = terminal() ?: return
    // Blocked with no choices to show: keep reading.
    if (stateOf(t) == AgentState.Blocked && seen?.let { decision(it, t.status).options }.isNullOrEmpty()) readOn()
}

// Reads until a choice appears. Only when `t` was blocked does it keep looking,
// after `first` and then every `every`, until the status moves on.
suspend fun readUntilAsked(
    t: Terminal, read: suspend () -> String?, kept: (String) -> Unit,
    status: () -> Status, first: Duration = READ_AGAIN, every: Duration = ASK_AGAIN,
) {
    val asked = stateOf(t) == AgentState.Blocked
    var pause = first
    while (true) {
        val seen = try {
            read()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }?.also(kept)
        // Done once there's a choice, or when nothing was asked.
        if (!asked || seen?.let { decision(it, t.status).options }?.isNotEmpty() == true) return
        delay(pause)
        // The status is checked after each wait, so one more read can only happen while it is
        // unchanged.
        if (status() != t.status) return
        // The first wait is `first`, then `every`; with the defaults, reads come at 0, 300ms, 1.3s
        // and 2.3s.
        pause = every
    }
}
