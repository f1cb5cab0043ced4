/*
 * Shows a dialog that collects a start folder and a terminal tab name, then asks the AppModel to
 * open a terminal there on a coroutine tied to the composition. Folder, tab, error and the busy
 * flag live in saveable state, so they survive recreation, and typing in either field clears the
 * last error. The Start handler sets starting before it launches, so the button cannot fire twice.
 * On success it hands the new terminal's address to onStarted and leaves dismissal to the caller.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import com.elvivia.android.app.AppModel
import com.elvivia.android.arrangement.folderName
import kotlinx.coroutines.launch

/**
 * Single-pick: folder → terminal tab name. No command.
 * [fixedFolder] pins the folder.
 */
@Composable
fun NewTerminal(
    model: AppModel,
    recent: List<String>,
    onStarted: (String) -> Unit,
    onDismiss: () -> Unit,
    fixedFolder: String? = null,
    space: String? = null,   // pin the new tab into this space
) {
    // The initial folder is the pinned folder, then the first recent entry, else empty, which
    // keeps Start disabled. For example, with no pin and recent ["~/a", "~/b"] it is "~/a". The
    // initializer runs once, so later changes to recent do not reset it.
    var folder by rememberSaveable { mutableStateOf(fixedFolder ?: recent.firstOrNull() ?: "") }
    var tab by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // This flag is reset only on failure, so after a successful start the button stays disabled.
    var starting by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(if (fixedFolder != null) "New shell in ${folderName(fixedFolder)}" else "New terminal")
        },
        confirmButton = {
            // A launch failure shows the error and re-enables the button; the button
            // stays disabled while folder or tab is blank.
            TextButton(
                onClick = {
                    starting = true
                    scope.launch {
                        // Both inputs are trimmed to match the isNotBlank checks, so " x " is sent
                        // as "x". The space value passes through unchanged and may be null.
                        runCatching { model.newTerminal(folder.trim(), space, tab.trim()) }
                            .onSuccess { onStarted(it.address) }
                            .onFailure {
                                // If the failure has no message, error becomes null and no text is
                                // shown, although the button is re-enabled.
                                error = it.message
                                starting = false
                            }
                    }
                },
                enabled = folder.isNotBlank() && tab.isNotBlank() && !starting,
            ) { Text("Start") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A pinned folder is not editable.
                if (fixedFolder == null) {
                    OutlinedTextField(
                        value = folder,
                        onValueChange = {
                            folder = it
                            error = null
                        },
                        label = { Text("Start where?", style = MaterialTheme.typography.labelMedium) },
                        singleLine = true,
                        placeholder = { Text("~/code/my-app") },
                    )
                    if (recent.isNotEmpty()) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A chip shows only folderName(r) but stores the full path r. Unlike
                            // typing, tapping a chip leaves any error in place.
                            recent.forEach { r ->
                                AssistChip(
                                    onClick = {
                                        folder = r
                                    },
                                    label = { Text(folderName(r)) },
                                )
                            }
                        }
                    }
                }
                OutlinedTextField(
                    value = tab,
                    onValueChange = {
                        tab = it
                        error = null
                    },
                    label = { Text("Terminal tab name", style = MaterialTheme.typography.labelMedium) },
                    singleLine = true,
                )
                if (error != null) {
                    Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
