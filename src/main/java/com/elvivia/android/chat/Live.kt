package com.elvivia.android.chat

import com.elvivia.android.arrangement.Doing
import com.elvivia.android.arrangement.doingOn
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

// What the agent is doing right now, and for how long: the words under the
// thinking dots, and the numbers beside them.

/** The words the line falls back to when there is nothing else to read. */
const val WORKING = "Working"

fun liveWords(
    doing: Doing?,
    turn: Turn?,
    message: String?,
): LiveWords = when {
    // Known work reads as an infinitive: what it is doing now.
    doing != null -> LiveWords(doing.verb, verb = true)
    // A turn is running: the last step's call if it runs one, else thinking.
    turn != null -> {
        // Only the last step counts: if it runs no call, the line reads "Thinking" even when
        // earlier steps did.
        val last = turn.steps.lastOrNull()?.takeIf { it.runsCall }
        LiveWords(last?.doing() ?: THINKING, verb = false)
    }
    // No turn open: the message, if there is one.
    !message.isNullOrEmpty() -> LiveWords(message, verb = false)
    else -> LiveWords(WORKING, verb = false)
}

/**
 * The chips for the line: the elapsed time since [since], then the doing's
 * tokens, then its further numbers.
 */
fun liveNumbers(
    doing: Doing?,
    since: Long?,
    now: Long,
): List<String> =
    listOfNotNull(since?.let { elapsed(now - it) }, doing?.tokens) +
        (doing?.more ?: emptyList())

/**
 * While [working] reads true, shows what [read] names through [show], then
 * again once every [every]. When [working] reads false, the line is cleared
 * with null. A failed read is skipped: the last reading stands.
 */
suspend fun followDoing(
    working: Flow<Boolean>,
    read: suspend () -> String?,
    every: Duration = 1.seconds,
    show: (Doing?) -> Unit,
) {
    // collectLatest cancels the running poll loop whenever working emits again, so a false stops
    // polling before null is shown, and a true restarts it with an immediate read.
    working.collectLatest { isWorking ->
        if (!isWorking) {
            show(null)
            return@collectLatest
        }
        suspend fun attempt() {
            try {
                show(read()?.let(::doingOn))
            } catch (ended: CancellationException) {
                // Rethrown so cancellation from collectLatest or the caller still ends the loop
                // instead of counting as a failed read.
                throw ended
            } catch (_: Exception) {
                // A failed read is not news: the last reading stands.
            }
        }
        attempt()
        // Never ends by itself; only cancellation stops it.
        while (true) {
            delay(every)
            attempt()
        }
    }
}
