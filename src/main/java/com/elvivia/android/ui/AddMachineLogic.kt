package com.elvivia.android.ui

import androidx.compose.runtime.MutableState
import com.elvivia.android.app.AppModel
import com.elvivia.android.machines.NewMachine
import com.elvivia.android.machines.Ssh
import kotlin.coroutines.cancellation.CancellationException

/** Logs into [target] with the app's key, then moves [step] on to confirming the host key
 * the machine answered with, or to the failure. */
internal suspend fun addMachineLogic(
    target: NewMachine,
    model: AppModel,
    step: MutableState<Adding>,
) {
    // A failure from key() or login becomes Failed rather than throwing, and step changes only
    // once login has finished; a cancellation goes on up and leaves step as it is.
    step.value = runCatching {
        Ssh.login(target, model.key())
    }.fold(
        onSuccess = { Adding.Confirm(target, it) },
        onFailure = { if (it is CancellationException) throw it else Adding.Failed(failedToAdd(it)) },
    )
}
