package com.elvivia.android.ui

/** A toolbar entry. */
private class BarAction(
    val label: String,
    val primary: Boolean,
    val onClick: () -> Unit,
    val held: Boolean = false,
)
