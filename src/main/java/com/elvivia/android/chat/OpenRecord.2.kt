package com.elvivia.android.chat

import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtMost
import kotlin.time.Duration
import kotlinx.coroutines.delay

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
