package com.elvivia.android.ui

import androidx.compose.ui.graphics.Color

/** Link and code-background colours, and whether the ink is dark. */
data class Ink(val link: Color, val codeBack: Color, val dark: Boolean = false)
