/*
 * Draws one transcript row of the chat's LazyColumn. ChatMessageItem bundles the row lists, gap
 * sizes and callbacks, and its invoke operator takes the row at an index, pads it on top by a gap
 * looked up from the end, then picks the composable for that row's kind. Callbacks are wrapped in
 * action objects inside remember, keyed on the callback and the row key or file, so a row keeps
 * the same action across recompositions until one of those changes.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elvivia.android.chat.FileChange
import com.elvivia.android.chat.Message
import com.elvivia.android.chat.Vantage
import com.elvivia.android.preview.PreviewFile

/** What one transcript item of the chat's LazyColumn needs to draw its row. */
class ChatMessageItem(
    val items: List<Row>,
    val gaps: List<Float>,
    val rows: List<Row>,
    val senderOf: (Message) -> String,
    val toggle: (String) -> Unit,
    val seen: Vantage,
    val onDiff: () -> Unit,
    val program: String,
    val fileOf: (String) -> PreviewFile,
    val liveLine: @Composable () -> Unit,
    val onChanges: (List<FileChange>, Int) -> Unit,
    val previews: Previews,
)

/// One transcript row, padded on top by the gap measured for its position counted from the end.
@Composable
operator fun ChatMessageItem.invoke(scope: LazyItemScope, index: Int) {
    val row = items[index]
    /**
     * The row key keys each remembered toggle action, so a row's action is rebuilt only when
     * toggle or that key changes.
     */
    val key = row.key
    /**
     * Gaps are read from the end: with five rows, index 0 takes gaps[4] and index 4 takes gaps[0],
     * so gaps needs at least rows.size entries and index must not pass rows.lastIndex.
     */
    Box(Modifier.padding(top = gaps[rows.lastIndex - index].dp), contentAlignment = Alignment.TopStart) {
        // A waited row draws only changed-file and call pieces; any other piece leaves the box
        // empty.
        when (row) {
            is Row.User -> Mine(row.sent.message.text, senderOf(row.sent.message), row.sent.entry.at)
            is Row.Cut -> GroupLine {}
            is Row.Fold -> FoldLine(row.line, row.open, remember(toggle, key) { ToggleKeyAction(toggle, key) })
            is Row.StepLine -> StepRow(row.view.step, row.running,
                if (row.opens) row.open else null, row.thought, remember(toggle, key) { ToggleKeyAction(toggle, key) })
            is Row.StepBody -> StepBody(row.view)
            is Row.Call -> CallRow(row.call, row.open, remember(toggle, key) { ToggleKeyAction(toggle, key) })
            is Row.Edit -> EditRow(row.changed, row.open, seen, remember(toggle, key) { ToggleKeyAction(toggle, key) })
            is Row.Event -> EventLine(row.event)
            is Row.Waited -> when (val piece = row.piece) {
                is Piece.Changed -> EditCard(piece.entry.tool!!, piece.edits, seen, onDiff)
                is Piece.Call -> ToolsCard(listOf(piece))
                else -> {}
            }
            is Row.Answer -> Theirs(program, row.said.parts)
            is Row.Changes -> run {
                val files = row.files
                ChangesCard(files, seen, remember(onChanges, files) { FileChangeAction(onChanges, files) })
            }
            is Row.Image -> run {
                val file = fileOf(row.entry.image)
                Box(Modifier.padding(start = INDENT)) {
                    FileImage(file, remember(previews, file) { OpenPreviewAction(previews, file) })
                }
            }
            // The live row draws whatever the liveLine slot supplies.
            Row.Live -> liveLine()
        }
    }
}
