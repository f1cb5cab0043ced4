package com.elvivia.android.ui

import androidx.compose.runtime.DisposableEffectResult

/** Forgets the chat's folds when the effect leaves composition. */
internal class ForgetFoldOnDispose(
    private val allFolds: ChatFolds,
    private val foldsKey: String,
) : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, before the new effect starts.
     */
    override fun dispose() {
        allFolds.forget(foldsKey)
    }
}
