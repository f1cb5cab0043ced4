package com.elvivia.android.app

import com.elvivia.android.chat.FolderFiles
import com.elvivia.android.core.Core

/** Parses the folder listing from a run's output. */
internal class FileListParser(private val ran: Core.Ran) {
    /**
     * Only the run's output is used. All parsing is left to FolderFiles.
     */
    suspend operator fun invoke(): List<String> = FolderFiles.parse(ran.output)
}
