/*
 * Shows a centered end screen for a closed terminal or tab, with one message and a button back.
 * The message comes from the private describe extension when a close reason is given, and
 * otherwise from the terminal flag alone.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvivia.android.core.CloseReason

@Composable
fun Ended(reason: CloseReason?, terminal: Boolean, onBack: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // A non-null reason always wins over the terminal flag. For example, reason "exited"
            // with exitCode 0 reads "The program exited", while exitCode 2 adds " with code 2".
            // Unknown reasons show their raw text.
            Text(reason?.describe() ?: if (terminal) "The terminal ended" else "This tab is closed")
            // The screen navigates nowhere itself; the caller's onBack is its only action.
            Button(onClick = onBack) { Text("Back to terminals") }
        }
    }
}

// The core's close reason, worded for a person.
private fun CloseReason.describe(): String = when (reason) {
    "stopped_by_restart" -> "The core restarted without it"
    "holder_lost" -> "The core lost the program"
    "host_shutdown" -> "The machine shut down"
    "finished" -> "The program has finished"
    "not_found", "gone" -> "The terminal is gone"
    "exited" -> "The program exited" + (exitCode?.takeIf { it != 0 }?.let { " with code $it" } ?: "")
    "killed" -> "The program was killed" + (signal?.let { " (signal $it)" } ?: "")
    else -> "The terminal ended ($reason)"
}
