package com.elvivia.android.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/* The current touch reaches the terminal before TerminalView takes it,
 * and stays on while any finger is down.
 */
class Gesture {
    var on by mutableStateOf(false)
}

val LocalGesture = staticCompositionLocalOf { Gesture() }

fun Modifier.watch(gesture: Gesture): Modifier = pointerInput(gesture) {
    awaitPointerEventScope {
        while (true) {
            gesture.on = awaitPointerEvent(PointerEventPass.Initial)
                    .changes.any { it.pressed }
        }
    }
}
