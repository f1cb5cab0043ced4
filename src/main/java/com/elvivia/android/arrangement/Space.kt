package com.elvivia.android.arrangement

/** A space: several sessions that belong on screen together. */
data class Space(
    /** The driver's space id, if it has one. */
    val id: String?,
    val title: String,
    val folder: String,
    val tabs: List<Tab>,
) {
    /** The id, or the folder when there is no id. */
    val key: String get() = id ?: folder
}
