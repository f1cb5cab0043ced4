package com.elvivia.android.ui

import com.elvivia.android.chat.Step

/**
 * A [Step] together with its pieces.
 */
class StepView(val step: Step, val pieces: List<Piece>)
