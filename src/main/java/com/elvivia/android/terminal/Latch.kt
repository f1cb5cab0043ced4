package com.elvivia.android.terminal

/* A modifier is off, armed for the next key, or locked. */
enum class Latch(val said: String) {
    Off("Off"), Once("Armed"), Locked("Locked") ;

    val on: Boolean get() = this != Off

    fun tap() = if (this == Off) Once else Off

    fun hold() = Latch.Locked

    fun used() = if (this == Once) Off else this
}
