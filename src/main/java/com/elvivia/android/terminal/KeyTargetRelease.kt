package com.elvivia.android.terminal

import androidx.compose.runtime.DisposableEffectResult
import com.termux.view.TerminalView

/** Clears the [target]'s view on dispose, unless it has since moved to another view. */
private class KeyTargetRelease(private val target: KeyTarget, private val view: TerminalView) : DisposableEffectResult {
    override fun dispose() {
        // Identity check, so an older view's dispose never clears a newer view's target.
        if (target.view === view) target.view = null
    }
}
