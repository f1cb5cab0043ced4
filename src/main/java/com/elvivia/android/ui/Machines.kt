/*
 * Shows the machine screen: the saved machines with tap-to-open and remove-with-confirmation, a
 * sample-data entry, and a form for adding a machine. Machines loads the phone's SSH key
 * asynchronously and passes the result down to AddMachine, along with a retry callback that
 * reloads it. AddMachine moves through the Adding phases (Form, Fetching, Failed, Confirm) in one
 * MutableState, which it also hands to addMachineLogic so the coroutine can set the next phase. A
 * machine is only added after the user has seen its host key and pressed Add. failedToAdd turns an
 * add failure into the message shown to the user.
 */
package com.elvivia.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elvivia.android.app.AppModel
import com.elvivia.android.app.Problem
import com.elvivia.android.app.reason
import com.elvivia.android.machines.AuthRefused
import com.elvivia.android.machines.Machine
import com.elvivia.android.machines.NewMachine
import com.elvivia.android.machines.Saved
import com.elvivia.android.machines.SshKey
import com.elvivia.android.machines.SshTarget
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The title and the Done action depend on whether any machine is saved, so with an empty list the
 * only ways out of this screen are adding a machine or picking the sample data.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Machines(
    model: AppModel,
    saved: Saved,
    onDone: () -> Unit,
) {
    // Keyed to a counter so the key can be asked for again after a failure.
    var addAttempt by rememberSaveable { mutableIntStateOf(0) }
    // produceState restarts its block whenever addAttempt changes. Its value is null while the key
    // is being made, then holds a success or a failure.
    val phoneKey by produceState<Result<SshKey>?>(null, addAttempt) {
        // Clearing the value first drops an earlier failure, so a retry shows the "…" placeholder
        // instead of the old error while it runs.
        value = null
        value = try {
            Result.success(model.key())
        } catch (failure: Throwable) {
            // Cancellation is rethrown so that produceState can stop the coroutine when addAttempt
            // changes or the screen leaves composition; catching it would store the cancellation
            // as a key failure.
            if (failure is CancellationException) throw failure
            Result.failure(failure)
        }
    }
    // When present, this problem is shown in red at the top of the list.
    val notSaved by model.notSaved.collectAsStateWithLifecycle()
    // Holds the id of the machine whose removal is waiting for confirmation, and null when no
    // dialog is open. It is saveable, so an open dialog survives recreation.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // If the clipboard service cannot be obtained, the safe call makes copying do nothing.
    val copy: (String) -> Unit = { text ->
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("public key", text))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (saved.machines.isEmpty()) "Add a machine" else "Machines") },
                actions = {
                    if (saved.machines.isNotEmpty()) {
                        IconButton(onClick = onDone) { Text("Done") }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // listOfNotNull skips absent problems, so zero, one or two error lines appear.
            listOfNotNull(model.unreadable, notSaved).forEach { problem ->
                Text(problem.text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }

            saved.machines.forEach { machine ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Tapping a row asks the model to show that machine and then leaves
                            // the screen.
                            model.show(machine.id)
                            onDone()
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column the remaining width, which keeps the Remove
                    // button at the end of the row.
                    Column(Modifier.weight(1f)) {
                        Text(machine.title, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            machine.hostKey.fingerprint,
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // This only marks the machine; the removal itself happens in the dialog below.
                    IconButton(onClick = { selectedId = machine.id }) { Text("Remove") }
                }
            }

            // Once machines exist, sample data is offered as a row; before that, the button
            // below offers it.
            if (saved.machines.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // As with a saved machine, choosing the sample data leaves the screen
                        // straight away.
                        model.tryDemo()
                        onDone()
                    },
                ) {
                    Text(Machine.demo.title, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "sample data",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                HorizontalDivider()
            }

            // The retry callback increments addAttempt, which restarts the key production above.
            AddMachine(
                model = model,
                phoneKey = phoneKey,
                onKeyAgain = { addAttempt++ },
                copy = copy,
                onAdded = onDone,
            )

            // With no machines yet, sample data is offered here.
            if (saved.machines.isEmpty()) {
                TextButton(
                    onClick = {
                        model.tryDemo()
                        onDone()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Try with sample data") }
            }
        }
    }

    // The machine is looked up in the current saved list on every composition. If it has
    // disappeared, no dialog is shown even though selectedId still holds its id.
    val doomed = saved.machines.firstOrNull { it.id == selectedId }
    if (doomed != null) {
        // Only Remove calls model.remove. Dismissing the dialog or pressing Cancel just clears the
        // selection.
        AlertDialog(
            onDismissRequest = { selectedId = null },
            title = { Text("Remove ${doomed.title}?") },
            text = { Text("Its saved host key will be forgotten.") },
            confirmButton = {
                TextButton(onClick = {
                    model.remove(doomed.id)
                    selectedId = null
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { selectedId = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Builds the add form: the command that lets the phone in, the address and user fields, and a step
 * area that depends on the phase. A machine is created only from the Confirm phase.
 */
@Composable
private fun AddMachine(
    model: AppModel,
    phoneKey: Result<SshKey>?,
    onKeyAgain: () -> Unit,
    copy: (String) -> Unit,
    onAdded: () -> Unit,
) {
    // This is null both while the key is loading and when making it failed.
    val key = phoneKey?.getOrNull()
    var address by rememberSaveable { mutableStateOf("") }
    var user by rememberSaveable { mutableStateOf("") }
    // Kept as a plain MutableState so it can be handed to addMachineLogic, while phase delegates
    // to the same state. Because it uses remember and not rememberSaveable, recreation puts it
    // back to Form.
    val step = remember { mutableStateOf<Adding>(Adding.Form) }
    var phase by step
    val scope = rememberCoroutineScope()
    // Null when the address does not parse.
    val target = SshTarget.parse(address)

    Text("On the machine, let this phone in:", style = MaterialTheme.typography.bodyMedium)
    // When key creation failed, the error message takes the place of the command.
    val failure = phoneKey?.exceptionOrNull()
    if (failure != null) {
        Text(
            "The phone could not make its key: ${reason(failure)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    } else {
        // "…" stands in for the command while the key is still loading.
        Text(
            key?.authorizeCommand ?: "…",
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
        )
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Offer another try when the key could not be made.
        if (failure != null) {
            OutlinedButton(onClick = onKeyAgain) { Text("Try again") }
        }
        // Copy command is enabled only when the command exists, while Copy line is enabled
        // whenever there is a key.
        OutlinedButton(
            onClick = { key?.authorizeCommand?.let(copy) },
            enabled = key?.authorizeCommand != null,
        ) { Text("Copy command") }
        OutlinedButton(
            onClick = { key?.authorizedLine?.let { copy(it) } },
            enabled = key != null,
        ) { Text("Copy line") }
    }

    OutlinedTextField(
        value = address,
        onValueChange = {
            if ('@' in it) {
                // A pasted user@host fills both fields: the part before '@' is the user.
                user = it.substringBefore('@').trim()
                // For example, pasting "alice@host:2222" sets user to "alice" and address to
                // "host:2222". Only the first '@' splits the text. Any edit resets the phase to
                // Form, so a pending confirmation for an old address is dropped.
                address = it.substringAfter('@')
            } else {
                address = it
            }
            phase = Adding.Form
        },
        label = { Text("Address") },
        placeholder = { Text("host or host:port") },
        supportingText = {
            if (address.isNotBlank() && target == null) {
                // This hint is shown only for non-blank text that fails to parse; an empty field
                // shows no error.
                Text("Not an address: write the machine's name or IP, with :port when it is not 22 ([v6]:port for IPv6)")
            }
        },
        isError = address.isNotBlank() && target == null,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Next,
        ),
    )
    // Each edit is trimmed, so spaces cannot stay at either end of the user name.
    OutlinedTextField(
        value = user,
        onValueChange = {
            user = it.trim()
            phase = Adding.Form
        },
        label = { Text("SSH user (can vary per machine)") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        ),
    )

    // Binding the phase to current lets Failed and Confirm be smart-cast to reach their fields.
    when (val current = phase) {
        Adding.Form, is Adding.Failed -> {
            if (current is Adding.Failed) {
                // Failed keeps the Continue button on screen, so the user can correct the fields
                // and try again.
                Text(current.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
            // The !! relies on the button being enabled only when target parsed. Phase becomes
            // Fetching before the launch, which removes the button so a second fetch cannot start.
            // addMachineLogic sets the next phase through the state.
            Button(
                onClick = {
                    val machine = NewMachine(target!!, user)
                    phase = Adding.Fetching
                    scope.launch { addMachineLogic(machine, model, step) }
                },
                enabled = target != null && user.isNotEmpty(),
            ) { Text("Continue") }
        }

        // While fetching, only a spinner is shown, and this screen offers no way to cancel.
        Adding.Fetching -> CircularProgressIndicator()

        is Adding.Confirm -> {
            Text(
                "The machine presents this host key. Check that it is the machine's:",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The key type and fingerprint are shown so the user can compare them with the
            // machine's own key.
            Text("${current.hostKey.type} ${current.hostKey.fingerprint}", fontFamily = FontFamily.Monospace)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The new Machine takes a fresh random UUID and the target and user captured in
                // Confirm, not the current field text. The form is then cleared and reset to Form
                // before onAdded runs.
                Button(onClick = {
                    model.add(
                        Machine(
                            id = UUID.randomUUID().toString(),
                            target = current.machine.target,
                            user = current.machine.user,
                            hostKey = current.hostKey,
                        ),
                    )
                    address = ""
                    user = ""
                    phase = Adding.Form
                    onAdded()
                }) { Text("Add") }
                // Back returns to Form and keeps the typed address and user.
                TextButton(onClick = { phase = Adding.Form }) { Text("Back") }
            }
        }
    }
}

/**
 * The message shown when a machine could not be added.
 */
internal fun failedToAdd(failure: Throwable): String =
    if (failure is AuthRefused) {
        "The machine refused the phone's key: add the line above to ~/.ssh/authorized_keys on " +
            "it, then Add again."
    } else {
        "Not reached: ${reason(failure)}"
    }
