package com.elvivia.android.ui

import androidx.compose.runtime.State
import com.elvivia.android.core.Terminal

/** What a chat pane needs from the screen above it. */
internal class PaneNeeds(
    val terminals: Map<String, Terminal>,
    val screens: Map<String, String>,
    val clock: State<Long>,
    val panes: ChatPanes,
    val head: Head?,
    val onDrawn: () -> Unit,
    val onFailed: (String) -> Unit,
    val onDiff: (String) -> Unit,
)
