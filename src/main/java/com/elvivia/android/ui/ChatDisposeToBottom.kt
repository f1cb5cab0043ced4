/*
 * Clears the to-bottom offer on disposal by calling onToBottom with null.
 */
package com.elvivia.android.ui

import androidx.compose.runtime.DisposableEffectResult

class ChatDisposeToBottom(
    private val onToBottom: (ToBottomOffer?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onToBottom(null)
}
