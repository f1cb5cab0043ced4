package com.elvivia.android.app

import com.elvivia.android.chat.FileChange
import com.elvivia.android.chat.OpenRecord
import com.elvivia.android.chat.waitedEdits

/**
 * Advances the record until it is no longer behind, then returns the
 * waited edits of its entries.
 */
internal suspend fun awaitEdits(record: OpenRecord): List<FileChange> {
    // Always advances at least once, even when the record starts out not behind.
    do record.next() while (record.behind)
    return waitedEdits(record.entries)
}
