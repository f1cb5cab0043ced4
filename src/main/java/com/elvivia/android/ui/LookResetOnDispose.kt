package com.elvivia.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.elvivia.android.app.AppModel

/** Clears the model's look when the effect leaves the composition. */
internal class LookResetOnDispose(private val model: AppModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves the composition; null clears the look.
     */
    override fun dispose() {
        model.look(null)
    }
}
