package com.elvivia.android.changes

/** One file's worth of the diff. */
data class FileDiff(val path: String, val added: Int, val deleted: Int, val lines: List<Line>) {
    /**
     * Last path segment: "src/app/Main.kt" gives "Main.kt".
     */
    val name get() = path.substringAfterLast('/')
}
