package com.elvivia.android.arrangement

/**
 * One row of the tab switcher: a [HerdCard] together with the place its agent works in.
 */
data class SwitcherRow(val card: HerdCard, val place: String)
