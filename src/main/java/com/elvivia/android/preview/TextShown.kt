package com.elvivia.android.preview

/** What a preview can show of a file. */
sealed interface TextShown {
    data class Lines(val lines: List<String>) : TextShown
    data class TooLarge(val size: Long) : TextShown
    data object NotText : TextShown
}
