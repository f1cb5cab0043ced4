package com.elvivia.android.ui

import com.elvivia.android.chat.Says

/** A part of a message, styled: its text and its cells. */
class Shown(val part: Says.Part, val text: Styled, val cells: List<List<Styled>> = emptyList())
