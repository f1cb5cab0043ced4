package com.elvivia.android.ui

import androidx.compose.runtime.MutableState
import com.elvivia.android.chat.OpenRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the turns that precede the loaded window by reading the record with an
 * [showEarlierThenPublish]. A failed read is ignored; cancellation is rethrown.
 */
internal class EarlierTurnsLoader(
    private val record: OpenRecord,
    private val makeViews: TurnViewMaker,
    private val setups: ChatSetups,
    private val foldsKey: String,
    private val turns: MutableState<Turns>,
) {
    suspend fun CoroutineScope.load() {
        // Catching the java.util CancellationException also catches coroutine cancellation.
        // Rethrowing it lets a cancelled load stop instead of being swallowed as a failed read.
        try {
            record.reading { showEarlierThenPublish(this, makeViews, setups, foldsKey, turns) }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Throwable) {
            // A failed read is ignored.
        }
    }
}
