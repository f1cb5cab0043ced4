/*
 * Each dialog state is one case of a sealed set; only confirmation and failure carry data: a
 * machine with its host key, or a message.
 */
package com.elvivia.android.ui

import com.elvivia.android.machines.HostKey
import com.elvivia.android.machines.NewMachine

/** Where the add-a-machine dialog stands. */
internal sealed interface Adding {
    data object Form : Adding
    data object Fetching : Adding
    data class Confirm(val machine: NewMachine, val hostKey: HostKey) : Adding
    data class Failed(val message: String) : Adding
}
