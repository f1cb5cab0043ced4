/*
 * Only onLowMemory and the running-low and running-critical trim levels call release on the
 * terminal store, and configuration changes do nothing.
 */
package com.elvivia.android.ui

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.elvivia.android.terminal.TerminalStore

/** Releases the terminals when the system runs low on memory. */
internal class LowMemoryCallbacks(private val terminals: TerminalStore) : ComponentCallbacks2 {
  override fun onLowMemory() = terminals.release()

  @Suppress("DEPRECATION")
  override fun onTrimMemory(level: Int) {
    // Any other trim level, including UI-hidden or background, keeps the terminals.
    when (level) {
      ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
      ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> terminals.release()
    }
  }

  override fun onConfigurationChanged(config: Configuration) = Unit
}
