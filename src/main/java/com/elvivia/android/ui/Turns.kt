package com.elvivia.android.ui

/**
 * The conversation as drawn: one [TurnView] per core turn, and
 * [earlierCount], how much precedes [views].
 */
internal class Turns(
    val views: List<TurnView>,
    /** How much precedes [views]; null when that isn't known. */
    val earlierCount: Int?,
)
