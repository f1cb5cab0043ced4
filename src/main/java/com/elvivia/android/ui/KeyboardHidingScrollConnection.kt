/*
 * Hides the software keyboard when the user scrolls with a positive y delta while up is true, and
 * never consumes any of the scroll.
 */
package com.elvivia.android.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.SoftwareKeyboardController

class KeyboardHidingScrollConnection(
    private val keyboard: SoftwareKeyboardController?,
    private val up: State<Boolean>,
) : NestedScrollConnection {
    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // A user drag with available.y of 12f hides the keyboard, while -12f, a non-user source or
        // a null keyboard does nothing.
        if (up.value && source == NestedScrollSource.UserInput && available.y > 0f) {
            keyboard?.hide()
        }
        // Returning zero leaves the whole delta for the list itself.
        return Offset.Zero
    }
}
