package com.elvivia.android.demo

/** Something the keys read from one chunk of terminal input means. */
sealed interface Heard {
    /** The typed text changed. */
    data object Typed : Heard

    /** A line was sent with this text. */
    data class Message(val text: String) : Heard

    /** A key with a meaning of its own. */
    data class Key(val name: String) : Heard

    /** The mouse wheel moved by this many lines. */
    data class Wheel(val lines: Int) : Heard

    /** Input that the demo does not handle. */
    data object Outside : Heard

    /** A left click on the screen row with this index. */
    data class Click(val row: Int) : Heard

    /** A key that goes straight to the newest text. */
    data object ToEnd : Heard
}
