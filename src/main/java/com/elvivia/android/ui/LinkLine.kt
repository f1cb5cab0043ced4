package com.elvivia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvivia.android.app.AppModel
import com.elvivia.android.app.Link

/** A link state's colour: in progress, connected, or stopped on a problem. */
@Composable
fun Link.linkColor(): Color {
    val tokens = LocalTokens.current
    return when (this) {
        Link.Idle -> tokens.tertiary
        is Link.Connecting -> tokens.workingInk
        is Link.Connected -> tokens.doneInk
        Link.Refused, is Link.Changed -> tokens.errorInk
    }
}

/**
 * The connection's state while it is not up: connecting (with the last error), refused, or the
 * host key changed. A refused or changed link waits until asked, so those offer Retry; tapping the
 * line opens the machines sheet. Nothing shows while idle or connected.
 */
@Composable
fun LinkLine(model: AppModel, link: Link, onMachines: () -> Unit) {
    val said = when (link) {
        Link.Idle, is Link.Connected -> return
        is Link.Connecting -> listOfNotNull("Connecting…", link.lastError).joinToString(" · ")
        Link.Refused -> "The machine refused the phone's key"
        is Link.Changed -> "The machine's host key changed: it is now ${link.presented.type} ${link.presented.fingerprint}"
    }
    Shown(Scene.Offline, true)
    val tokens = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onMachines).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(link.linkColor()))
        Text(said, Modifier.weight(1f), color = tokens.secondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (link == Link.Refused || link is Link.Changed) TextAction("Retry", model::retry)
    }
}
