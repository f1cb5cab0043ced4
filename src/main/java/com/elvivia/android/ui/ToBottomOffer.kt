package com.elvivia.android.ui

/** An offer to jump to the bottom: the missed flag and the action that jumps. */
class ToBottomOffer(val missed: Boolean, val go: () -> Unit)
