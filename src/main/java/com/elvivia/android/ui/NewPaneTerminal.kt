package com.elvivia.android.ui

import androidx.compose.material3.SnackbarHostState

import com.elvivia.android.app.AppModel
import com.elvivia.android.arrangement.Space
import com.elvivia.android.arrangement.Tab
import com.elvivia.android.core.Terminal
import com.elvivia.android.core.folder

/**
 * Starts a terminal for a new pane in the tab and passes its address to onTerminal. A failure is
 * shown in the snackbar rather than thrown.
 */
internal suspend fun startNewPaneTerminal(
    home: Space,
    focused: Terminal?,
    model: AppModel,
    tab: Tab,
    onTerminal: (String) -> Unit,
    snackbar: SnackbarHostState,
) {
    // In a space with an id, start in the focused terminal's folder; otherwise (or when it
    // has none) in the space's own folder.
    val folder = if (home.id != null && focused != null) focused.folder else null
    runCatching { model.newTerminal(folder ?: home.folder, home.id, tab.name) }
        .onSuccess { onTerminal(it.address) }
        .onFailure { snackbar.showSnackbar("Could not start a terminal: ${it.message}") }
}
