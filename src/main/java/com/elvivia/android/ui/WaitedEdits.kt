package com.elvivia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import com.elvivia.android.app.AppModel
import com.elvivia.android.chat.FileChange
import com.elvivia.android.core.Terminal
import java.util.concurrent.CancellationException

/** The edits [terminal]'s agent waits on, read from its chat: null while they are read, and
 *  empty when it has no chat or the read fails, so the sheet never spins for good. */
@Composable
internal fun rememberWaitedEdits(model: AppModel, terminal: Terminal): List<FileChange>? {
    val edits: State<List<FileChange>?> = produceState<List<FileChange>?>(null, terminal.address) {
        value = try {
            chatOf(terminal)?.let { fetchWaitedEdits(model, terminal, it) }.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }
    return edits.value
}

/** Fetch the edits waited for on [terminal], read from [source]'s path with its decoder. */
internal suspend fun fetchWaitedEdits(model: AppModel, terminal: Terminal, source: ChatSource): List<FileChange> =
    model.waitedEdits(terminal, source.path, source.decoder)
