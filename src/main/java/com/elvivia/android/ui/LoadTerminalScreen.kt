package com.elvivia.android.ui

import com.elvivia.android.app.AppModel
import com.elvivia.android.core.Terminal

/** Loads the terminal's screen text. */
internal suspend fun loadTerminalScreen(model: AppModel, terminal: Terminal): String? =
    model.screenOf(terminal.address)
