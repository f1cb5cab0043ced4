/*
 * Sections of the switcher's rows, each holding its display heading.
 */
package com.elvivia.android.arrangement

enum class SwitcherGroup(val title: String) {
    ThisTab("This tab"),
    NeedsYou("Needs you"),
    Working("Working"),
    Done("Done"),
    Other("Other terminals"),
}
