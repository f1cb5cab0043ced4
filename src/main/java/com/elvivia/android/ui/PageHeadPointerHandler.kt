package com.elvivia.android.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Pointer handler for a page's head strip: it handles nothing. */
internal val pageHeadPointerHandler: PointerInputEventHandler = PointerInputEventHandler {}
