package com.elvivia.android.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/** The line that splits a phone from a tablet, by the smallest width, so it never flips. */
val SPLIT_WIDTH = 600.dp

/** Whether the smallest screen width is below [SPLIT_WIDTH]. */
@Composable
fun isPhone(): Boolean =
    LocalConfiguration.current.smallestScreenWidthDp < SPLIT_WIDTH.value

/** Whether the window is landscape. */
@Composable
fun isTurned(): Boolean =
    LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
