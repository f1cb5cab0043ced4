/*
 * Outcomes of a folder diff: no repository, parsed files, or a failure reason.
 */
package com.elvivia.android.changes

sealed interface FolderChanges {
    data object NoRepository : FolderChanges
    data class Files(val files: List<FileDiff>) : FolderChanges
    data class Failed(val why: String) : FolderChanges
}
