package com.elvivia.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.elvivia.android.app.AppModel

/**
 * Spends the seen address when the effect leaves the composition.
 */
class SpentWhenSeenEffect(
    private val model: AppModel,
    private val address: State<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the address at disposal, so the latest value is spent, possibly null.
        model.spend(address.value)
    }
}
