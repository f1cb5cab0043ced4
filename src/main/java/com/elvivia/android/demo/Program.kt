package com.elvivia.android.demo

/**
 * A fake program the terminal can be wired to: it answers input and window
 * size changes with the bytes to draw.
 */
sealed class Program {
    val keys = Keys()

    /** The window size, 80 x 24 until [size] is called. */
    var cols = 80
        private set
    var rows = 24
        private set

    abstract fun resuming(): String

    abstract fun redraw(): String

    abstract fun opening(): String

    abstract fun told(text: String, answer: String): String

    abstract fun saying(note: String): String

    abstract fun text(): String

    /** The bytes to send after the window changed size. */
    protected abstract fun afterResize(): String

    /** Remembers how big the window is now and returns the bytes for the terminal. */
    fun size(cols: Int, rows: Int): String {
        this.cols = cols
        this.rows = rows
        return afterResize()
    }

    /** Reads the bytes the user sends while the program is taking input. */
    fun hear(bytes: String) = keys.read(bytes)
}
