/*
 * Fetches the terminal named by a change event and offers it to the records channel.
 */
package com.elvivia.android.app

import com.elvivia.android.core.Core
import com.elvivia.android.core.Event
import com.elvivia.android.core.Terminal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

internal suspend fun sendTerminal(records: Channel<Terminal>, core: Core, event: Event) {
	// Any non-Change event fails this cast inside runCatching, so it sends nothing, the same as a
	// failed get.
	val result = runCatching { (event as Event.Change).let { core.get(it.terminal) } }
	// Cancellation still propagates; other failures are dropped.
	(result.exceptionOrNull() as? CancellationException)?.let { throw it }
	// trySend never suspends, so a record is dropped if the channel is full or closed.
	result.getOrNull()?.let { records.trySend(it) }
}
