/*
 * Waits at most POLL for the status to change, then returns either way.
 */
package com.elvivia.android.ui

import androidx.compose.runtime.State
import com.elvivia.android.core.Status
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/** How long one status wait lasts. */
internal val POLL = 2.seconds

internal suspend fun pollStatusOnce(status: State<Status>) {
    // Both the new status and the timeout's null are dropped.
    withTimeoutOrNull(POLL) { firstStatusChange(status) }
}
