package com.elvivia.android.arrangement

/** The sections, in priority order: what needs the user first, then what is moving, then done work. */
enum class HerdGroup(val title: String) {
    NeedsYou("Needs you"),
    Working("Working"),
    Finished("Finished"),
    /**
     * Terminals with no agent name land here, whatever their state, ordered by creation time.
     */
    Other("Other terminals"),
}
