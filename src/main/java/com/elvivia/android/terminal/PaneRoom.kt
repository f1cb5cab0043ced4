/*
 * Bundles a pane's space above and four state flags into one value-compared record.
 */
package com.elvivia.android.terminal

data class PaneRoom(
    val above: Int,
    val open: Boolean,
    val keyboardUp: Boolean,
    val blocked: Boolean,
    val swipes: Boolean,
)
