/*
 * Enumerates six looks; their declaration order sets each constant's ordinal.
 */
package com.elvivia.android.ui

internal enum class Look {
    Claude,
    Codex,
    Node,
    Pi,
    Shell,
    Other,
}
