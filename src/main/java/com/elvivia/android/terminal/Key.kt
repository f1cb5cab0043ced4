package com.elvivia.android.terminal

/* The keys of the key bar. Modifiers, the keyboard toggle and paste
 * send nothing themselves; the rest send their escape sequence. */
enum class Key {
    Esc, Tab, Ctrl, Alt, Shift, Up, Down, Left, Right, Paste, Keyboard;

    /* The bytes for this key with the armed modifiers in xterm's form,
     * or null for a key that sends none. */
    fun bytes(appCursor: Boolean, ctrl: Boolean, alt: Boolean, shift: Boolean): ByteArray? {
        val mod = 1 + (if (shift) 1 else 0) + (if (alt) 2 else 0) + (if (ctrl) 4 else 0)
        val esc = if (alt) "\u001b" else ""
        val text = when (this) {
            Esc -> "\u001b"
            Tab -> if (shift) "\u001b[Z" else esc + "\t"
            Up -> cursor('A', mod, appCursor)
            Down -> cursor('B', mod, appCursor)
            Right -> cursor('C', mod, appCursor)
            Left -> cursor('D', mod, appCursor)
            else -> return null
        }
        return text.toByteArray()
    }

    private fun cursor(c: Char, mod: Int, appCursor: Boolean) =
        if (mod > 1) "\u001b[1;$mod$c" else if (appCursor) "\u001bO$c" else "\u001b[$c"
}
