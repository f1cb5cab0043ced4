package com.elvivia.android.terminal

import android.content.ClipboardManager
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.termux.view.TerminalView

/* The latches belong to the deck, not to one TerminalView: a modifier
 * tapped before the user chooses a different pane remains armed there
 * too. */

class KeyTarget {
    var view: TerminalView? by mutableStateOf(null)
    var ctrl by mutableStateOf(Latch.Off)
    var alt by mutableStateOf(Latch.Off)
    var shift by mutableStateOf(Latch.Off)

    /* Spends one-shot modifiers; locked ones stay. */
    fun used() {
        ctrl = ctrl.used()
        alt = alt.used()
        shift = shift.used()
    }

    fun latch(key: Key) = when (key) {
        Key.Ctrl -> ctrl
        Key.Alt -> alt
        Key.Shift -> shift
        else -> Latch.Off
    }

    /* Long press locks the modifier until it is tapped again. */
    fun lock(key: Key) {
        when (key) {
            Key.Ctrl -> ctrl = ctrl.hold()
            Key.Alt -> alt = alt.hold()
            Key.Shift -> shift = shift.hold()
            else -> {}
        }
    }

    fun press(key: Key, keyboardShown: Boolean) {
        val view = view ?: return
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        when (key) {
            Key.Ctrl -> { ctrl = ctrl.tap(); return }
            Key.Alt -> { alt = alt.tap(); return }
            Key.Shift -> { shift = shift.tap(); return }
            Key.Keyboard -> {
                if (keyboardShown) view.hideKeyboard() else view.showKeyboard()
                return
            }
            Key.Paste -> /* Pasted as text; armed modifiers are neither
                 * applied nor spent. */
                view.context.getSystemService(ClipboardManager::class.java)
                    ?.primaryClip?.getItemAt(0)?.coerceToText(view.context)
                    ?.toString()?.let { view.forgetWheel(); view.mEmulator?.paste(it) }
            else -> {
                /* Every other key travels as its escape sequence, with any
                 * armed modifier baked in and spent. */
                val screen = view.mEmulator
                key.bytes(
                    screen?.isCursorKeysApplicationMode() == true,
                    ctrl.on, alt.on, shift.on,
                )?.let { view.forgetWheel(); view.mTermSession?.write(it); used() }
            }
        }
    }

    fun showKeyboard() { view?.let(TerminalView::showKeyboard) }
}
