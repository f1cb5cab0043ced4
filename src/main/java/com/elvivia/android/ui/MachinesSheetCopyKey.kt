package com.elvivia.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.elvivia.android.app.AppModel
import java.util.concurrent.CancellationException

/** Copies the device's public key line to the clipboard. */
suspend fun copyPublicKey(model: AppModel, context: Context) {
    // A failing key() leaves the clipboard untouched. The clipboard write runs in onSuccess,
    // outside the catch, so its own exceptions still propagate.
    runCatching {
        model.key().authorizedLine
    }.onSuccess { key ->
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("public key", key))
    }.exceptionOrNull()?.let { failure ->
        // Other failures are dropped; cancellation still propagates.
        if (failure is CancellationException) throw failure
    }
}
