package com.elvivia.android.ui

import com.elvivia.android.chat.Turn

/**
 * One [Turn] as it stands on screen: each entry replaced by the [Piece] that
 * draws it, grouped like the turn holds them.
 */
class TurnView(
    val turn: Turn,
    val message: Piece.Sent?,
    val steps: List<StepView>,
    val events: List<Piece.Event>,
    /** null when the turn has no answer */
    val answer: Piece.Said?,
    val closing: List<Piece.Event>,
)
