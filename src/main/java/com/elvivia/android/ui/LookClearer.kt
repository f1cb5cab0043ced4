package com.elvivia.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.elvivia.android.app.AppModel

/** Clears the reported look when the tab leaves. */
private class LookClearer(private val model: AppModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; null drops this tab's look.
     */
    override fun dispose() {
        model.look(null)
    }
}
