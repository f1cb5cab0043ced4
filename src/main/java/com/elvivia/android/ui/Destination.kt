package com.elvivia.android.ui

/** A chat destination is a tab, or a terminal: builds the route string for
 *  either, and reads it back. */
object Destination {
    private const val TAB = "tab:"
    private const val TERMINAL = "at:"

    fun tab(key: String) = TAB + key

    fun terminal(address: String) = TERMINAL + address

    /**
     * Null unless the route has the tab prefix, so a terminal route never parses as a tab.
     */
    fun tabOf(destination: String) = destination.takeIf { it.startsWith(TAB) }?.removePrefix(TAB)

    fun terminalOf(destination: String) = destination.takeIf { it.startsWith(TERMINAL) }?.removePrefix(TERMINAL)
}
