package com.elvivia.android.ui

import androidx.compose.runtime.mutableStateMapOf
import com.elvivia.android.chat.Setup

/** The last known setup of each chat, keyed by [foldsKey]. */
class ChatSetups {
    /**
     * A state map, so composables reading a setup recompose when it changes.
     */
    private val setups = mutableStateMapOf<String, Setup>()

    internal operator fun get(key: String): Setup? = setups[key]

    /** Setting the same value again is skipped, so readers are not invalidated. */
    internal operator fun set(key: String, value: Setup) {
        if (setups[key] != value) setups[key] = value
    }

    /**
     * Dropping the entry makes get return null, so no stale line is shown.
     */
    fun forget(key: String) {
        setups.remove(key)
    }
}
