package com.elvivia.android.ui

/** Callbacks for starting a pane, tab or folder page, with the current space's title. */
internal class PageStarts(
    val onPane: (() -> Unit)?,
    val spaceTitle: String?,
    val onTab: () -> Unit,
    val onFolder: () -> Unit,
)
