package com.elvivia.android.changes

/** One line of a diff: a hunk header, or a source line with its line numbers. */
data class Line(
    val kind: Kind,
    val text: String,
    val number: Int? = null,
    val old: Int? = null,
) {
    /**
     * parseDiff numbers Context and Added lines; Hunk and Deleted get null.
     */
    enum class Kind { Hunk, Context, Added, Deleted, Gap }
}
