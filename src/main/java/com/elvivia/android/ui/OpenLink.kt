package com.elvivia.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.elvivia.android.chat.opensAsLink
import com.elvivia.android.terminal.hostOf

/**
 * The confirmation for a link: a dialog naming where it goes (the host) and showing the full URL.
 * Confirming opens it with the system; a failure to open is ignored.
 */
@Composable
fun OpenLink(link: String, onDone: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = {
                onDone()
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
            }) { Text("Open") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
        title = { Text("Open ${hostOf(link)}?") },
        text = { Text(link) },
    )
}

/**
 * Runs [content] with a UriHandler that, instead of handing links to the system, asks first with
 * [OpenLink]. A uri that does not open as a link is ignored.
 */
@Composable
fun LinksAsk(content: @Composable () -> Unit) {
    // The link waiting for confirmation; null means no dialog shows.
    val asked = remember { mutableStateOf<String?>(null) }
    // Remembered so one handler instance is provided across recompositions and keeps writing the
    // same state.
    val handler = remember {
        object : UriHandler {
            /**
             * A second link asked before the first is answered replaces it in the dialog.
             */
            override fun openUri(uri: String) { if (opensAsLink(uri)) asked.value = uri }
        }
    }
    CompositionLocalProvider(LocalUriHandler provides handler, content = content)
    // Confirming or cancelling clears the link, which removes the dialog.
    asked.value?.let { link -> OpenLink(link) { asked.value = null } }
}
