/*
 * Holds three floats, side, prose and bubble, compared by value.
 */
package com.elvivia.android.ui

data class ChatColumn(val side: Float, val prose: Float, val bubble: Float)
