package com.elvivia.android.ui

import com.elvivia.android.app.AppModel
import com.elvivia.android.chat.FileChange
import com.elvivia.android.core.Terminal

/** Fetch the edits waited for on [terminal], read from [source]'s path with its decoder. */
private suspend fun fetchWaitedEdits(model: AppModel, terminal: Terminal, source: ChatSource): List<FileChange> =
    model.waitedEdits(terminal, source.path, source.decoder)
