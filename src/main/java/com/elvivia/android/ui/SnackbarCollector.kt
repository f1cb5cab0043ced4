/*
 * Shows each emitted string as a snackbar, suspending collection until that snackbar is dismissed.
 */
package com.elvivia.android.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector<T>(private val notes: SnackbarHostState) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    notes.showSnackbar(value)
  }
}
