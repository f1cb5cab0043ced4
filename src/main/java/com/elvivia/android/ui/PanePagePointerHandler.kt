package com.elvivia.android.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Pointer handler for a pane page: it handles nothing. */
internal val panePagePointerHandler: PointerInputEventHandler = PointerInputEventHandler {}
