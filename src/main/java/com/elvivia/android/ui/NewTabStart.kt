package com.elvivia.android.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.elvivia.android.app.AppModel
import com.elvivia.android.arrangement.Space
import com.elvivia.android.arrangement.Tab

/** Starts a new terminal for the tab in its space; a failure is shown in the snackbar. */
internal suspend fun startNewTab(
    model: AppModel, home: Space, tab: Tab, onTerminal: (String) -> Unit, snackbar: SnackbarHostState, starting: MutableState<Boolean>,
) {
    runCatching { model.newTerminal(home.folder, home.id, tab.name) }
        .onSuccess { onTerminal(it.address) }
        .onFailure { snackbar.showSnackbar("Could not start a terminal: ${it.message}") }
    // Cleared after either outcome, but on failure only once the snackbar goes, since showSnackbar
    // suspends until it is dismissed.
    starting.value = false
}
