/*
 * Shows a bottom sheet of saved machines, then the demo row, then rows to add a machine and to
 * open the licenses, and closes through onDone after every row action. Rename and remove requests
 * are kept as machine ids in saveable state, and their dialogs are drawn outside the sheet only
 * while that id still matches a saved machine. Only the active session's row, or the demo row
 * while the demo is on, gets the live link; every other row is drawn as Idle. MachineRow draws one
 * row with its overflow menu, Rename edits a name, and said turns a link state into the row
 * caption.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elvivia.android.app.AppModel
import com.elvivia.android.app.Link
import com.elvivia.android.machines.Machine
import com.elvivia.android.machines.Saved
import kotlinx.coroutines.launch

/** The end padding that lines a row's trailing button glyph up with the sheet's edge. */
internal val GLYPH_EDGE = 4.dp

/**
 * Machines sheet: the saved machines with the demo as the last row, adding a
 * machine and the open-source licenses. A row's link state is its caption and
 * the leading glyph's color.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MachinesSheet(
    model: AppModel,
    saved: Saved,
    link: Link,
    onAdd: () -> Unit,
    onLicenses: () -> Unit,
    onDone: () -> Unit,
) {
    val tokens = LocalTokens.current
    // A null latency leaves the millisecond part out of the Connected caption.
    val latency by model.latency.collectAsStateWithLifecycle()
    // Holding an id rather than a Machine keeps the value saveable across configuration changes,
    // and the lookup below simply shows nothing if that machine is gone.
    var renaming by rememberSaveable { mutableStateOf<String?>(null) }
    var removing by rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One action is shared by every row and runs copyPublicKey in a coroutine tied to this
    // composition, so the menu click returns at once.
    val onCopyKey: () -> Unit = {
        scope.launch { copyPublicKey(model, context) }
    }

    Shown(Scene.Machines, link is Link.Connected)

    // A swipe down or a tap outside the sheet calls onDone, and skipPartiallyExpanded opens the
    // sheet at full height.
    ModalBottomSheet(
        onDismissRequest = onDone,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = tokens.sheet,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding(),
        ) {
            // The count includes the demo row, so two saved machines show "3".
            SectionLabel("Machines", (saved.machines.size + 1).toString())

            saved.machines.forEach { machine ->
                // The row of the chosen session shows the live link.
                val active = machine.id == saved.machine?.id
                // Rows that are not active pass an empty caption, which MachineRow hides.
                MachineRow(
                    machine = machine,
                    state = if (active) said(link, latency?.inWholeMilliseconds) else "",
                    link = if (active) link else Link.Idle,
                    onShow = { model.show(machine.id); onDone() },
                    onRename = { renaming = machine.id },
                    onCopyKey = onCopyKey,
                    onRemove = { removing = machine.id }
                )
            }

            // The demo is always the last row.
            MachineRow(
                machine = Machine.demo,
                state = "sample data",
                link = if (saved.demo) link else Link.Idle,
                onShow = { model.tryDemo(); onDone() },
            )

            HorizontalDivider(color = tokens.line)
            // The order is fixed: leave the demo, close the sheet, then start the add flow.
            NewRow("Add machine", { model.leaveDemo(); onDone(); onAdd() })
            // The open-source acknowledgements.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onDone(); onLicenses() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
            ) { Text("Open-source licenses", color = tokens.secondary, fontSize = 15.sp) }
        }
    }

    // Rename hands back null for a blank name, and the dialog clears renaming on Done, Cancel or
    // dismiss.
    saved.machines.firstOrNull { it.id == renaming }?.let { machine ->
        Rename(machine, onDone = { renaming = null }) { model.rename(machine.id, it) }
    }
    // Confirming removes the machine and clears the id, so the dialog and the row both drop out on
    // the next composition.
    saved.machines.firstOrNull { it.id == removing }?.let { machine ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Remove machine") },
            text = { Text("Remove ${machine.title}?") },
            confirmButton = {
                TextButton(onClick = { model.remove(machine.id); removing = null }) {
                    Text("Remove")
                }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Starts from the current name or an empty field; on Done the text is trimmed and a blank result
 * is passed as null, so "  " becomes null. Cancel and dismiss only call onDone, and onName is not
 * called.
 */
@Composable
private fun Rename(machine: Machine, onDone: () -> Unit, onName: (String?) -> Unit) {
    // Keyed to the row it was opened for, so a fresh dialog can't inherit
    // an abandoned edit to another machine.
    var name by rememberSaveable(machine.id) { mutableStateOf(machine.name.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Name") },
        text = {
            // The address shows as the hint while the name is empty.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = { Text("${machine.user}@${machine.target}") },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = {
                val trimmed = name.trim()
                onName(trimmed.ifEmpty { null })
                onDone()
            }) { Text("Done") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
    )
}

/**
 * Draws one clickable row at least 56 dp tall. The rename, copy and remove callbacks default to
 * no-ops, which the demo row relies on because it passes none of them.
 */
@Composable
private fun MachineRow(
    machine: Machine,
    state: String,
    link: Link,
    onShow: () -> Unit,
    onRename: () -> Unit = {},
    onCopyKey: () -> Unit = {},
    onRemove: () -> Unit = {},
) {
    val tokens = LocalTokens.current
    // Plain remember, not saveable, so an open menu closes on a configuration change.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onShow)
            .padding(start = 16.dp, end = GLYPH_EDGE),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
            // An Idle link tints the glyph with the tertiary color; any other state uses its own
            // link color.
            Icon(
                Glyphs.laptop, null, Modifier.size(18.dp),
                tint = if (link == Link.Idle) tokens.tertiary else link.linkColor(),
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                machine.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // An empty state keeps the row to the title line alone; a caption wraps to at most two
            // lines.
            if (state.isNotEmpty()) Text(
                state, color = tokens.tertiary, fontSize = 12.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // The demo has no menu: nothing to rename, to copy a key for, or to remove.
        if (!machine.isDemo) Box {
            IconButton(onClick = { menu = true }) {
                Icon(Glyphs.more, "More", Modifier.size(18.dp), tint = tokens.secondary)
            }
            // Each item closes the menu before it runs its action.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = { Text("Name") }, onClick = { menu = false; onRename() })
                DropdownMenuItem(
                    text = { Text("Copy phone key") },
                    onClick = { menu = false; onCopyKey() })
                DropdownMenuItem(
                    text = { Text("Remove") }, onClick = { menu = false; onRemove() })
            }
        }
    }
}

/** The row caption for a link state. */
private fun said(link: Link, latency: Long?): String = when (link) {
    // An empty caption here means MachineRow shows no second line. Connected with 42 ms gives
    // "Connected · 42 ms", or "Connected" with no latency; Connecting with lastError "timeout"
    // gives "Connecting… · timeout".
    Link.Idle -> ""
    is Link.Connected ->
        listOfNotNull("Connected", latency?.let { "$it ms" }).joinToString(" · ")
    is Link.Connecting ->
        listOfNotNull("Connecting…", link.lastError).joinToString(" · ")
    // Refused and Changed captions give the user something to act on, and Changed names the new
    // key's type and fingerprint.
    Link.Refused -> "Refused the phone's key: add the key line to ~/.ssh/authorized_keys on it"
    is Link.Changed -> "Its host key changed: it is now ${link.presented.type} ${link.presented.fingerprint}"
}
