package com.elvivia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elvivia.android.app.AppModel
import com.elvivia.android.app.Link
import com.elvivia.android.app.Live
import com.elvivia.android.arrangement.Herd
import com.elvivia.android.arrangement.herd

// Builds the herd for a machine from its live terminals, arrangement and the current attention set.
@Composable
fun rememberHerd(model: AppModel, live: Live, machine: String): Herd {
    // This is collected with the lifecycle, so a change in attention recomposes the caller.
    val attention by model.attention.collectAsStateWithLifecycle()
    // Nothing is remembered here, so the herd is rebuilt on every recomposition.
    return herd(live.terminals.values, live.arrangement, attention, machine)
}
// True when the link is neither idle nor connected.
fun notConnected(link: Link): Boolean = link != Link.Idle && link !is Link.Connected
