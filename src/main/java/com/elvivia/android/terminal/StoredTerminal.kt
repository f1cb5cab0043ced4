package com.elvivia.android.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import com.termux.view.TerminalView

/* A terminal view kept together with its client and link. */
class StoredTerminal(
    val created: Long,
    val client: Client,
    val link: TerminalLink,
    val view: TerminalView,
) {
    var textPixels = 0
    var kept by mutableStateOf<IntSize?>(null)
}
