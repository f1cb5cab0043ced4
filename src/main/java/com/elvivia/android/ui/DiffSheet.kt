package com.elvivia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.elvivia.android.app.AppModel
import com.elvivia.android.arrangement.Choice
import com.elvivia.android.arrangement.Decision
import com.elvivia.android.arrangement.choices
import com.elvivia.android.arrangement.sheetLabel
import com.elvivia.android.changes.FileDiff
import com.elvivia.android.changes.FolderChanges
import com.elvivia.android.changes.Line
import com.elvivia.android.chat.FileChange
import com.elvivia.android.chat.Vantage
import com.elvivia.android.chat.relativeTo
import com.elvivia.android.core.Terminal
import com.elvivia.android.core.folder
import com.elvivia.android.preview.PreviewFile

import java.util.concurrent.CancellationException

private val DIFF_COLUMN = 30.dp

/** The changes to this terminal's folder. */
@Composable
fun FolderChangesSheet(model: AppModel, terminal: Terminal, onDismiss: () -> Unit) {
    val folder = terminal.folder
    // Both states are keyed on the terminal's address, so switching terminals drops the old
    // result. files stays null until the read ends, which shows the spinner.
    var files by remember(terminal.address) { mutableStateOf<List<FileDiff>?>(null) }
    var failed by remember(terminal.address) { mutableStateOf<String?>(null) }
    // Restarts whenever the address changes, cancelling any read in flight.
    LaunchedEffect(terminal.address) {
        runCatching { model.changes(terminal, folder) }
            .onSuccess { changes ->
                when (changes) {
                    is FolderChanges.Files -> files = changes.files
                    FolderChanges.NoRepository -> failed = "$folder is not in a git repository"
                    is FolderChanges.Failed -> failed = changes.why
                }
            }
            .onFailure {
                // runCatching also catches the cancellation of this effect when the address
                // changes or the sheet leaves composition. Rethrowing it keeps a cancelled read
                // from showing up as a failure.
                if (it is CancellationException) throw it
                // A throwable without a message falls back to a fixed text.
                failed = it.message ?: "The changes could not be read"
            }
    }
    FilesSheet(files, failed, empty = "No changes in $folder", first = 0, scene = null, onDismiss = onDismiss, bottom = {})
}

/**
 * The edit awaiting an answer, shown as the `diff` scene. The answer buttons
 * sit under the files.
 */
@Composable
fun WaitedEditSheet(
    model: AppModel,
    terminal: Terminal,
    decision: Decision,
    held: Boolean,
    onDismiss: () -> Unit,
) {
    val edits = rememberWaitedEdits(model, terminal)
    val seen = Vantage(terminal.folder, "")
    // Recomputed only when edits changes. Null edits leave files null, so the sheet shows its
    // spinner.
    val files = remember(edits) { edits?.let { diffsOf(it, seen) } }
    val answers = choices(decision)
    // If several choices are primary the last one wins. With none, only No is shown.
    val primary = answers.lastOrNull { it.primary }
    FilesSheet(
        files, null, empty = "No edit to show", first = 0, scene = Scene.Diff, onDismiss = onDismiss,
        bottom = {
            if (answers.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // 48dp keeps each button at least the height of a minimum touch target.
                    val tall = Modifier.heightIn(min = 48.dp)
                    // Answering always closes the sheet, after the press is sent.
                    val press: (Choice) -> Unit = {
                        model.press(terminal.address, decision, it)
                        onDismiss()
                    }
                    // With a primary answer the row splits 1 : 1.6 after the 8dp gap, so No gets
                    // about 38% of the width and the primary about 62%. Without one, No fills the
                    // row.
                    BarButton(
                        "No", false, tall.weight(1f), held,
                        onClick = { press(answers.first { it.declines }) },
                    )
                    if (primary != null) {
                        BarButton(
                            sheetLabel(primary), true, tall.weight(1.6f), held,
                            onClick = { press(primary) },
                        )
                    }
                }
            }
        },
    )
}

/** The review: every file the folder changed, and every line of each. */
@Composable
fun ChangesSheet(
    files: List<FileChange>,
    first: Int,
    seen: Vantage,
    fileOf: (String) -> PreviewFile?,
    onDismiss: () -> Unit,
) {
    val diffs = remember(files) { diffsOf(files, seen) }
    val previews = LocalPreviews.current
    // Previewing a selected file opens it — only for a file the folder still
    // holds, of a kind the previews can show.
    val previewable: (Int) -> PreviewFile? = { index ->
        files.getOrNull(index)
            ?.takeUnless { it.deleted }
            ?.let { fileOf(it.path) }
            ?.takeIf { it.kind != null && previews != null }
    }
    // A null here hides the Preview action for that file.
    val preview: (Int) -> (() -> Unit)? = { index ->
        previewable(index)?.let { file -> { previews?.open(file) } }
    }
    FilesSheet(diffs, null, empty = "No changes", first = first, scene = null, onDismiss = onDismiss, onPreview = preview, bottom = {})
}

private fun diffsOf(files: List<FileChange>, seen: Vantage) = files.map {
    FileDiff(relativeTo(it.path, seen), it.added, it.removed, it.lines)
}

/**
 * The shared body of every files-and-diff sheet: a handle, the totals, a
 * pill per file, its lines, and a `bottom` slot for a scene's own buttons.
 * The sheet opens to full height.
 *
 * @param first The file to open on.
 * @param scene The lifecycle scene this sheet *is*, when it is one; it is
 *   shown once the sheet is fully open with something to show. `null` for a
 *   sheet that is no scene.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilesSheet(
    files: List<FileDiff>?,
    failed: String?,
    empty: String,
    first: Int,
    scene: Scene?,
    onDismiss: () -> Unit,
    onPreview: (Int) -> (() -> Unit)? = { null },
    bottom: @Composable () -> Unit,
) {
    val tokens = LocalTokens.current
    // Keyed on files, so a new list resets the selection to first rather than keeping an index
    // from the old one.
    var selected by remember(files) { mutableIntStateOf(first) }
    // No half-open state: the sheet goes straight to full height and back.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The scene counts as shown only while the sheet is expanded with files or
    // a failure to show.
    if (scene != null) Shown(scene, (files != null || failed != null) && state.currentValue == SheetValue.Expanded)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = tokens.sheet,
        scrimColor = tokens.overlay,
        dragHandle = { Handle() },
    ) {
        // fillMaxWidth fixes the width first, so the fraction only shrinks the height. The column
        // takes 82% of the height the sheet allows, such as 656dp of 800dp.
        Column(Modifier.fillMaxWidth().fillMaxSize(0.82f)) {
            Row(
                Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Changes", Modifier.alignByBaseline(), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.01).em)
                // The totals sum the counts of every file. Baseline alignment keeps the 13sp
                // totals level with the 17sp title.
                if (files != null) Counts(files.sumOf { it.added }, files.sumOf { it.deleted }, figures.copy(fontSize = 13.sp), Modifier.alignByBaseline())
                Spacer(Modifier.weight(1f))
                // Preview the selected file. The remembered selection can be stale for a
                // fresh set of files, so it is clamped to the set exactly as the lines are.
                val openPreview = files
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { onPreview(selected.coerceIn(it.indices)) }
                if (openPreview != null) TextAction("Preview", openPreview)
                RoundButton(Glyphs.close, "Close", 32.dp, iconSize = 15.dp, onClick = onDismiss)
            }
            when {
                // A failure wins over any files, and the spinner only shows while nothing has
                // failed.
                failed != null ->
                    Text(failed, Modifier.padding(16.dp), color = tokens.secondary)

                // A spinner while the files are read.
                files == null -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }

                files.isEmpty() -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text(empty, color = tokens.secondary)
                }

                else -> {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        files.forEachIndexed { index, file ->
                            Pill(index == selected, { selected = index }, 12.dp, 8.dp, outlined = true) {
                                val figure = figures.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                Text(
                                    file.name,
                                    fontSize = 13.sp,
                                    fontWeight = if (index == selected) FontWeight.Medium else FontWeight.Normal,
                                    color = if (index == selected) tokens.text else tokens.secondary,
                                )
                                // A zero count is left out rather than shown as +0.
                                if (file.added > 0) Text("+${file.added}", color = tokens.doneInk, style = figure)
                                if (file.deleted > 0) Text("−${file.deleted}", color = tokens.errorInk, style = figure)
                            }
                        }
                    }
                    // Reached only with a non-empty list, which coerceIn needs, since on an empty
                    // list the range 0..-1 would throw. An index past the end lands on the last
                    // file, so first = 5 with three files shows the third.
                    val current = files[selected.coerceIn(files.indices)]
                    FileLines(current, Modifier.weight(1f).padding(horizontal = 16.dp))
                }
            }
            // Outside the when, so the scene's buttons show even while loading or after a failure.
            bottom()
        }
    }
}

/** The sheet's drag handle: a small rounded bar. */
@Composable
private fun Handle() {
    val tokens = LocalTokens.current
    Box(
        Modifier.padding(top = 8.dp, bottom = 4.dp).size(width = 38.dp, height = 5.dp)
            .clip(RoundedCornerShape(3.dp)).background(tokens.ghost),
    )
}

/**
 * One file's lines — a panel of its own against the sheet. Laid out in a
 * [LazyColumn], so only the lines in view are composed.
 */
@Composable
private fun FileLines(file: FileDiff, modifier: Modifier) {
    val tokens = LocalTokens.current
    val shape = RoundedCornerShape(16.dp)
    // Computed once per file rather than per line, so every row of a file uses the same layout.
    val both = remember(file) { numbersBoth(file.lines) }
    LazyColumn(
        modifier.fillMaxWidth().dropShadow(shape, cardShadow()).clip(shape)
            .background(tokens.terminalBackground).border(1.dp, tokens.line, shape),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        items(file.lines) { line ->
            DiffLine(line, 12f, 1.7f, tokens.terminalDim, wrap = false, both = both)
        }
    }
}

/**
 * One diff line, coloured by what happened to it: an added or deleted line
 * gets a tinted background and its mark. `both` shows the old and the new
 * line number side by side.
 */
@Composable
fun DiffLine(
    line: Line,
    fontSize: Float,
    lineHeight: Float,
    numberColor: Color,
    wrap: Boolean,
    both: Boolean = false,
) {
    val tokens = LocalTokens.current
    val (bg, mark, ink) = when (line.kind) {
        Line.Kind.Added -> Triple(tokens.addedBackground, "+", tokens.doneInk)
        Line.Kind.Deleted -> Triple(tokens.deletedBackground, "−", tokens.errorInk)
        // A hunk header reads as a separator.
        Line.Kind.Hunk -> Triple(tokens.hover, "", tokens.workingInk)
        // Context stays visible — it is what locates an edit in the file.
        Line.Kind.Context -> Triple(Color.Transparent, "", tokens.terminalDim)
        // A gap between two hunks.
        Line.Kind.Gap -> Triple(Color.Transparent, "", numberColor)
    }
    // At the sheet's 12sp and 1.7, each row is 20.4sp tall.
    val style = mono.copy(
        fontSize = fontSize.sp,
        // Centred in the row, not hugging the glyphs.
        lineHeight = (fontSize * lineHeight).sp,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )
    val hunk = line.kind == Line.Kind.Hunk
    // Hunk headers get 2dp above and below, so the separator stands apart from the lines around
    // it.
    Row(
        Modifier.fillMaxWidth().background(bg).padding(vertical = if (hunk) 2.dp else 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (both) {
            // Side by side: the line's old number, then its new one. A line
            // present on only one side leaves the other blank.
            Text(line.old?.toString().orEmpty(), Modifier.width(DIFF_COLUMN), color = numberColor, style = style, textAlign = TextAlign.End)
            Text(
                line.number?.toString().orEmpty(),
                Modifier.width(38.dp).padding(end = 8.dp),
                color = numberColor,
                style = style,
                textAlign = TextAlign.End,
            )
        } else {
            Text(
                line.number?.toString().orEmpty(),
                Modifier.width(DIFF_COLUMN).padding(end = 8.dp),
                color = numberColor,
                style = style,
                textAlign = TextAlign.End,
            )
        }
        // The mark sits left of the text, inside the colour.
        Text(mark, Modifier.width(14.dp), color = ink, style = style)
        // A hunk header and a gap keep their own ink; every other line's text
        // reads in the terminal's.
        val textColor = if (line.kind == Line.Kind.Hunk || line.kind == Line.Kind.Gap) ink
        else tokens.terminalText
        Text(
            expanded(line.text),
            Modifier.weight(1f).padding(end = 8.dp),
            color = textColor,
            style = style,
            // Clipped, never ellipsised; a wrapped line takes as many rows as it needs.
            overflow = TextOverflow.Clip,
            maxLines = if (wrap) Int.MAX_VALUE else 1,
        )
    }
}

/** True when the side-by-side layout has old-side numbers to pair. */
internal fun numbersBoth(lines: List<Line>) = lines.any { it.old != null }
