package com.elvivia.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// The chosen grouping, restored from the kept name (State when unknown) and handed to keep on every change.
class HerdGrouping(kept: String?, private val keep: (String) -> Unit) {
    /**
     * A missing or unknown kept name falls back to State without calling keep.
     */
    private var chosen by mutableStateOf(HerdBy.entries.firstOrNull { it.name == kept } ?: HerdBy.State)
    /**
     * Setting calls keep even when the value is unchanged.
     */
    var by: HerdBy
        get() = chosen
        set(value) { chosen = value; keep(value.name) }
}
