package com.elvivia.android.chat

/** An event and the number of steps that came before it. */
data class TurnEvent(val entry: Entry, val beforeStep: Int)
