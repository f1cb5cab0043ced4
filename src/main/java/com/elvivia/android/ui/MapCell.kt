package com.elvivia.android.ui

import androidx.compose.ui.geometry.Rect

/** A terminal and the rect it occupies on screen. */
data class MapCell(val terminal: String, val rect: Rect)
