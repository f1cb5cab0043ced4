package com.elvivia.android.chat

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The open record rendered for reading, and the window of turns shown from it. */
class OpenRecord(
    private val tail: Tail,
    decoder: Decoder,
) {
    private val record = Record(decoder)
    private val lock = Mutex()
    private var showing = windowStep
    private var turns: List<Turn> = emptyList()

    val entries: List<Entry> get() = record.entries

    val shown: List<Turn> get() = turns.takeLast(showing)

    val setup: Setup? get() = record.setup

    // How many more turns one widening would reveal, capped at a step; null when none.
    val earlierCount: Int?
        get() {
            val hidden = turns.size - showing
            // With 50 turns, showing 30 and nothing earlier, this offers 20.
            if (hidden >= windowStep || tail.hasEarlier) return windowStep
            return if (hidden > 0) hidden else null
        }

    val waiting: Boolean get() = tail.waiting

    val behind: Boolean get() = tail.behind

    /** True when the turns changed, so the caller knows to publish. */
    suspend fun next(): Boolean {
        if (tail.readingBack) {
            readEarlier()
            return true
        }
        // Taken before tail.next() adds entries, so it marks the first read of an empty record.
        val opening = !tail.hasEarlier && record.entries.isEmpty()
        val fresh = tail.next()
        fresh.forEach(record::add)
        // On opening, keep pulling earlier pages until there is something to show or nothing left.
        if (opening) while (record.entries.isEmpty() && tail.hasEarlier) {
            record.addEarlier(tail.earlier())
        }
        val changed = fresh.isNotEmpty() || (opening && record.entries.isNotEmpty())
        if (changed) turns = turnsOf(record.entries, tail.hasEarlier)
        return changed
    }

    /** Widens the showing window and fetches until it covers what widened. */
    suspend fun showEarlier() {
        // Clamped to the turns held, so widening past the end doesn't pile up: showing 30 with 12
        // turns becomes 42, not 60.
        showing = minOf(showing, turns.size) + windowStep
        while (turns.size < showing && tail.hasEarlier) readEarlier()
    }

    private suspend fun readEarlier() {
        record.addEarlier(tail.earlier())
        turns = turnsOf(record.entries, tail.hasEarlier)
    }

    /** Runs the block on the open record under the lock, on the default dispatcher, and
     *  suspends until it's done. */
    suspend fun <T> reading(block: suspend OpenRecord.() -> T): T = lock.withLock {
        withContext(Dispatchers.Default) { block() }
    }

    private companion object {
        const val windowStep = 30
    }
}

const val PAGE = 30

// Follows the record in a loop: each round reads, calling shown() on the
// first round and whenever next() reports something new, then reports the
// round to after (null on success). Other faults are reported to after and
// retried with a backoff that doubles up to 32 times wait. The only ends are
// cancellation and Gone.
suspend fun OpenRecord.follow(
  wait: Duration,
  idle: suspend () -> Unit,
  shown: suspend () -> Unit,
  after: (Exception?) -> Unit,
) {
  var made = false
  var attempt = 0
  while (true) {
    try {
      reading { if (next() || !made) shown().also { made = true } }
      // A success restarts the backoff.
      attempt = 0
      after(null)
    } catch (e: CancellationException) {
      // Caught before Exception, which would otherwise swallow cancellation and retry it.
      throw e
    } catch (e: Gone) {
      throw e
    } catch (e: Exception) {
      attempt++  // counted for the backoff, then reported
      after(e)
    }
    // Attempt 1 waits one wait, attempt 3 four; from attempt 6 on it stays at 32.
    if (attempt > 0) delay(wait * (1 shl (attempt - 1).coerceAtMost(5)))
    else if (waiting) delay(wait)
    else if (!behind) idle()        // not behind: nothing more to read yet
  }
}
