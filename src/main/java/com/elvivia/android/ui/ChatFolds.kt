package com.elvivia.android.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Fold state, kept per key. */
class ChatFolds {
    /**
     * A snapshot map, so composables reading a key recompose when it changes.
     */
    private val foldsByKey: SnapshotStateMap<String, Folds> = mutableStateMapOf<String, Folds>()

    /** The fold set under [key], or a default set when none is stored. */
    internal operator fun get(key: String): Folds = foldsByKey[key] ?: Folds()

    /** Replace the fold set under [key] with [how] applied to the current one. */
    internal fun change(key: String, how: (Folds) -> Folds) {
        foldsByKey[key] = how(get(key))
    }

    /**
     * Afterwards, get returns a fresh default set for this key.
     */
    fun forget(key: String) {
        foldsByKey.remove(key)
    }
}
