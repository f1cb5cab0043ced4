package com.elvivia.android.ui

import androidx.compose.runtime.DisposableEffectResult

/** Forgets the chat's setups when the effect leaves composition. */
internal class ForgetSetupOnDispose(
    private val setups: ChatSetups,
    private val foldsKey: String,
) : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, before the new effect starts.
     */
    override fun dispose() {
        setups.forget(foldsKey)
    }
}
