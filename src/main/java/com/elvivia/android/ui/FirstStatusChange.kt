package com.elvivia.android.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.elvivia.android.core.Status
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

/**
 * Suspends while the status stays the same; pollStatusOnce bounds the wait with POLL.
 */
internal suspend fun firstStatusChange(status: State<Status>): Status =
    // Skips the current value and waits for the first change.
    snapshotFlow { status.value }.drop(1).first()
