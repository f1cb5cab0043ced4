/*
 * Hosts the Compose UI and catches keyboard shortcuts before any view sees them. onCreate starts
 * the app model with the scene launch and feeds its look, deduplicated, into the theme.
 * dispatchKeyEvent hands recognised shortcuts to the shortcuts handler and passes all other keys
 * on.
 */
package com.elvivia.android.app

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.elvivia.android.ui.LinksAsk
import com.elvivia.android.ui.Root
import com.elvivia.android.ui.Theme
import com.elvivia.android.ui.LocalScene
import com.termux.view.TerminalView
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class MainActivity : ComponentActivity() {

    /** Receives recognised shortcuts; while null, key events pass through untouched. */
    var shortcuts: ((Shortcut) -> Unit)? = null

    /**
     * This runs before any window sees the event, so it also owns the handful of
     * shortcuts a focused text field would otherwise swallow.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val routes = shortcuts
        // Only the first press counts, so holding a key fires a shortcut once, and key releases
        // always reach super.
        if (routes != null && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val shortcut = shortcutOf(
                keyCode = event.keyCode,
                ctrl = event.isCtrlPressed,
                shift = event.isShiftPressed,
                inTerminal = currentFocus is TerminalView,
            )
            // Returning true consumes the key, so no view gets it; unrecognised keys fall through
            // to super.
            if (shortcut != null) {
                routes(shortcut)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val launch = sceneLaunch()
        val model = (application as App).start(launch)
        // distinctUntilChanged keeps other changes in Live from re-emitting the same look to the
        // theme.
        val look = model.live.map { it.look }.distinctUntilChanged()

        setContent {
            // The theme is null until the first look arrives.
            val theme by look.collectAsState(initial = null)
            Theme(theme) {
                Surface {
                    // With no launch, LocalScene provides null.
                    CompositionLocalProvider(LocalScene provides launch?.scene) {
                        LinksAsk {
                            Root(model)
                        }
                    }
                }
            }
        }
    }
}
