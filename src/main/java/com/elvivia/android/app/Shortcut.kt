package com.elvivia.android.app

/** The keyboard shortcuts the app handles by itself. */
enum class Shortcut {
    /** Open the search. */
    Search,

    /** Go to the herd. */
    Herd,
}
