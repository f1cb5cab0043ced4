/*
 * Keeps fixed icon and text composables as top-level values, so each lambda is built once and
 * every screen that passes one into a slot gets the same instance. Values with a RowScope receiver
 * fit row-based content slots such as a Material3 Button's content, while the plain ones fit slots
 * without a receiver.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and "Back" is the description that
 * accessibility services read.
 */
internal val backIconLambda: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, "Back") }
internal val removeIconLambda: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Delete, "Remove") }
internal val tryDemoTextLambda: @Composable RowScope.() -> Unit = { Text(text = "Try the demo") }
internal val keepRunningTextLambda: @Composable () -> Unit = { Text(text = "Its terminals keep running on the machine.") }
internal val removeTextLambda: @Composable RowScope.() -> Unit = { Text(text = "Remove") }
internal val cancelTextLambda: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }
internal val tryAgainTextLambda: @Composable RowScope.() -> Unit = { Text(text = "Try again") }
internal val copyCommandTextLambda: @Composable RowScope.() -> Unit = { Text(text = "Copy command") }
internal val copyPublicKeyTextLambda: @Composable RowScope.() -> Unit = { Text(text = "Copy public key") }
internal val addressTextLambda: @Composable () -> Unit = { Text(text = "Address") }
/**
 * Brackets are needed for an IPv6 address followed by a port, because its own colons would
 * otherwise be mistaken for the port separator.
 */
internal val hostFormatTextLambda: @Composable () -> Unit = { Text(text = "host, host:port or [v6]:port") }
internal val userTextLambda: @Composable () -> Unit = { Text(text = "User") }
internal val addButtonTextLambda: @Composable RowScope.() -> Unit = { Text(text = "Add") }
internal val trustAndAddTextLambda: @Composable RowScope.() -> Unit = { Text(text = "Trust and add") }
internal val cancelButtonTextLambda: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }
