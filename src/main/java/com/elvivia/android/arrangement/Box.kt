package com.elvivia.android.arrangement

/** One choice box: empty, or a check. */
enum class Box(val mark: String) {
    /**
     * Unchecked comes first, so its ordinal is 0 and Checked's is 1.
     */
    Unchecked("☐"),
    Checked("☑")
}
