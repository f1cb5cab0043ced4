/*
 * Holds a tab's key, name, focused pane and zoom, with a root pane that can be replaced.
 */
package com.elvivia.android.arrangement

import com.elvivia.android.core.Pane

internal class TabBuilder(
    val key: String,
    val name: String,
    var root: Pane,
    val focusPane: String,
    val zoom: Boolean,
)
