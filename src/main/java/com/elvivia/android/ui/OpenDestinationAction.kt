package com.elvivia.android.ui

/**
 * Click action of a herd list row: opens the row's destination.
 */
internal class OpenDestinationAction(
    private val onOpen: (String) -> Unit,
    private val destination: String,
) : () -> Unit {
    /**
     * The destination is fixed at construction, so every click opens that same row.
     */
    override fun invoke() = onOpen(destination)
}
