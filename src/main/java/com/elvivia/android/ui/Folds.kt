package com.elvivia.android.ui

import com.elvivia.android.chat.Turn

/**
 * The fold override state: each row's default comes from the global mode (`collapsed`), and a
 * click flips that default just for that row (`folded = collapsed != (key in flipped)`), so
 * flipping back to the global state drops the exception.
 */
data class Folds(
    val collapsed: Boolean = false,
    val flipped: Set<String> = emptySet(),
    // Never feeds the collapse state: the keys of the rows a person opened.
    val opened: Set<String> = emptySet(),
) {
    fun folded(turn: Turn): Boolean = collapsed != (Row.keyOf(turn) in flipped)

    /**
     * Only keys starting with "fold:" change folding. Any other key lands in opened and never
     * folds a row.
     */
    fun toggle(key: String): Folds = if (key.startsWith("fold:")) copy(flipped = flip(flipped, key))
                                     else copy(opened = flip(opened, key))

    /**
     * Clearing flipped drops every exception, so all(true) folds each row.
     */
    fun all(collapse: Boolean): Folds = copy(collapsed = collapse, flipped = emptySet())
    private fun flip(set: Set<String>, key: String) = if (key in set) set - key else set + key
}
