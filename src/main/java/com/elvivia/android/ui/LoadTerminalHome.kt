package com.elvivia.android.ui

import com.elvivia.android.app.AppModel
import com.elvivia.android.core.Terminal

/** The home directory on the terminal's machine. */
internal suspend fun loadTerminalHome(model: AppModel, terminal: Terminal): String? =
    model.home(terminal.machine)
