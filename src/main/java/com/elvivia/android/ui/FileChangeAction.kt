/*
 * Binds a file list so that calling with just an index passes that list and the index to
 * onChanges.
 */
package com.elvivia.android.ui

import com.elvivia.android.chat.FileChange

internal class FileChangeAction(
    private val onChanges: (List<FileChange>, Int) -> Unit,
    private val files: List<FileChange>,
) : (Int) -> Unit {
    override fun invoke(index: Int) = onChanges(files, index)
}
