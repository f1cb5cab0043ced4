package com.elvivia.android.ui

/** One rendered Markdown block: styled text, or a picture to draw inline. */
sealed interface MarkdownBlock {
    /**
     * A block of styled text, held as its [Shown].
     */
    class Text(val shown: Shown) : MarkdownBlock

    /** A picture to draw in place: [path] is the file to read, [alt] its alternative text. */
    class Picture(val path: String, val alt: String) : MarkdownBlock
}
