package com.elvivia.android.app

import com.elvivia.android.core.Core
import com.elvivia.android.machines.AuthRefused
import com.elvivia.android.machines.HostKeyChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.select
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Reach the server and hold the connection, again and again, until cancelled.
 *
 * @param reach reach the server afresh, and return what can be spoken to it
 * @param wake cuts a pause short
 * @param asked cuts a pause short, and is the only thing that ends the wait after a refusal or a changed host key
 * @param backoff how long between tries, to start, and at most
 * @param pinging how often to ask whether the server still answers, and how long to give it
 * @param report where the link stands
 * @param latency each measured round trip, and null once a connection is gone
 * @param session the exchange, for as long as it runs
 */
suspend fun keepConnected(
    reach: suspend () -> Core, wake: ReceiveChannel<Unit>, asked: ReceiveChannel<Unit>, backoff: Backoff = Backoff(),
    pinging: Pinging = Pinging(), report: (Link) -> Unit, latency: (Duration?) -> Unit,
    session: suspend CoroutineScope.(Core) -> Unit,
) {
    var wait = backoff.first
    var reason: String? = null
    while (true) {
        report(Link.Connecting(reason))
        val core = try {
            reach()
        } catch (refused: AuthRefused) {
            report(Link.Refused)
            // A refusal or a changed key is not retried on a timer, and the wait is left as it
            // was.
            untilAsked(asked)
            continue
        } catch (changed: HostKeyChanged) {
            report(Link.Changed(changed.presented))
            untilAsked(asked)
            continue
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (caught: Exception) {
            reason = reason(caught)
            wait = pause(wait, backoff, wake, asked)
            continue
        }
        // Drop any wake or ask that came in while reaching.
        wake.tryReceive()
        asked.tryReceive()
        var held = false
        reason = try {
            coroutineScope {
                val pings = launch { ping(core, pinging, latency) }
                session(core)
                // Without this the scope would wait forever on the endless ping loop.
                pings.cancel()
            }
            // Only set when the session returns normally; a session that throws keeps the grown
            // wait.
            held = true
            val closed = core.connection.closed
            // await is read only once completed, so this never suspends; with no cause the drop
            // gets the stock message.
            val cause = if (closed.isCompleted) closed.await().cause else null
            cause?.let(::reason) ?: DroppedMessage
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (caught: Exception) {
            reason(caught)
        } finally {
            latency(null)
            // NonCancellable lets the close still run while the loop is being cancelled.
            withContext(NonCancellable) { core.connection.close() }
        }
        // A session that ran to its end starts the backoff over.
        if (held) {
            wait = backoff.first
        }
        wait = pause(wait, backoff, wake, asked)
    }
}

private const val DroppedMessage = "The connection dropped"

/**
 * Wait out the backoff, cut short by a wake or an ask, and return the next wait: doubled, but never past the most.
 */
private suspend fun pause(wait: Duration, backoff: Backoff, wake: ReceiveChannel<Unit>, asked: ReceiveChannel<Unit>): Duration {
    withTimeoutOrNull(wait) { select<Unit> { wake.onReceive { }; asked.onReceive { } } }
    // For example, a wait of 5 s with a most of 60 s grows 10, 20, 40, 60, 60.
    return minOf(wait * 2, backoff.most)
}

/**
 * Wait for a fresh ask, having first dropped any that was already pending.
 */
private suspend fun untilAsked(asked: ReceiveChannel<Unit>) {
    // An ask sent before the refusal would otherwise retry at once.
    asked.tryReceive()
    asked.receive()
}

/**
 * Ping the server on a schedule and report each round trip; close the connection when a ping fails.
 */
private suspend fun ping(core: Core, pinging: Pinging, latency: (Duration?) -> Unit) {
    while (true) {
        delay(pinging.every)
        try {
            latency(core.ping(pinging.within))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (gone: Exception) {
            // Closing with the failure hands it on as the cause that becomes the next reason.
            core.connection.close(gone)
            return
        }
    }
}
