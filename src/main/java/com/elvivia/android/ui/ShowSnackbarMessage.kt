package com.elvivia.android.ui

import androidx.compose.material3.SnackbarHostState

/** Shows [message] in a snackbar with the default action and duration. */
internal suspend fun SnackbarHostState.showSnackbarMessage(message: String) {
    // Suspends until the snackbar is dismissed or its action is taken.
    showSnackbar(message)
}
