/*
 * Unregisters the given low-memory callbacks from the context once the owning DisposableEffect is
 * disposed.
 */
package com.elvivia.android.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class LowMemoryRegistration(
  private val app: Context,
  private val callbacks: LowMemoryCallbacks,
) : DisposableEffectResult {
  override fun dispose() = app.unregisterComponentCallbacks(callbacks)
}
