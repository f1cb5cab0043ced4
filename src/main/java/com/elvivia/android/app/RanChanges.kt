/*
 * Turns a finished run into folder changes from its exit code and its output and error bytes,
 * decoded as UTF-8 text.
 */
package com.elvivia.android.app

import com.elvivia.android.changes.FolderChanges
import com.elvivia.android.changes.folderChanges
import com.elvivia.android.core.Core

internal fun folderChangesOf(ran: Core.Ran): FolderChanges =
	folderChanges(ran.code, ran.output.decodeToString(), ran.errors.decodeToString())
