package com.elvivia.android.ui

import androidx.compose.material3.SnackbarHostState

/** Shows the message in the snackbar. */
private suspend fun showMessage(snackbar: SnackbarHostState, message: String) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar(message)
}
