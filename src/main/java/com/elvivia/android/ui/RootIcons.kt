/*
 * Provides a reusable composable that draws the spaces glyph as the "Hide Herd" icon, sized 18 dp
 * and tinted with the current secondary token.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The tint is read from LocalTokens each time the icon is composed, so it follows whatever tokens
 * are provided at that point.
 */
internal object RootIcons {
    // Icon shown on the control that hides the herd
    val hideHerdIcon: @Composable () -> Unit = {
        Icon(
            Glyphs.spaces,
            "Hide Herd",
            Modifier.size(18.dp),
            LocalTokens.current.secondary
        )
    }
}
