package com.elvivia.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.elvivia.android.app.MainActivity

/** Clears the activity's shortcuts when the effect is disposed. */
internal class ShortcutsReset(private val activity: MainActivity?) : DisposableEffectResult {
  override fun dispose() {
    // With no activity, disposal does nothing.
    activity?.shortcuts = null
  }
}
