package com.elvivia.android.app

import android.view.KeyEvent

/**
 * What [keyCode] asks for, when ctrl is held.
 *
 * In a terminal Shift must be held too, so that plain Ctrl keys still reach
 * the shell.
 */
fun shortcutOf(keyCode: Int, ctrl: Boolean, shift: Boolean, inTerminal: Boolean): Shortcut? {
    if (!ctrl) return null
    // Outside a terminal Ctrl alone is enough; inside, Ctrl+K and Ctrl+J stay with the shell.
    if (inTerminal && !shift) return null
    return when (keyCode) {
        KeyEvent.KEYCODE_K -> Shortcut.Search
        KeyEvent.KEYCODE_J -> Shortcut.Herd
        else -> null
    }
}
