package com.elvivia.android.terminal

import androidx.compose.runtime.DisposableEffectResult

/** Hands null to [onToBottom] on dispose. */
private class ToBottomRelease(private val onToBottom: (Int?) -> Unit) : DisposableEffectResult {
    /**
     * Dispose always reports null, whatever row was last handed over.
     */
    override fun dispose() = onToBottom(null)
}
