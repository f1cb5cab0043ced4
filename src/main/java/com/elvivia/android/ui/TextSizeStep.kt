package com.elvivia.android.ui

import com.elvivia.android.terminal.TextSize

/**
 * A text size option: its label, the size it sets, and its spoken form.
 */
internal class TextSizeStep(val label: String, val to: TextSize?, val spoken: String)
