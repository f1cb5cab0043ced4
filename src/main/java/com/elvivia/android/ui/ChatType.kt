package com.elvivia.android.ui

/** Text sizes used in the chat. */
object ChatType {
    /**
     * Prose is largest, monospace smallest, list rows in between.
     */
    const val PROSE = 15f

    const val MONO = 12f

    const val ROW = 13f
}
