/*
 * Calls the store's leave for the address when the owning Compose effect is disposed.
 */
package com.elvivia.android.terminal

import androidx.compose.runtime.DisposableEffectResult

internal class AddressLeaveRelease(private val store: TerminalStore, private val address: String) : DisposableEffectResult {
    override fun dispose() = store.leave(address)
}
