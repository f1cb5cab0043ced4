package com.elvivia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lives in this object as one lambda instance, which every open-link dialog reuses.
 */
internal object OpenLinkLabels {
    // Content of the confirming text button in the open-link dialog
    val openLabel: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    // Content of the dismissing text button in the open-link dialog
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
