package com.elvivia.android.arrangement

// The herd, grouped: each group with its cards.
data class Herd(val groups: List<Pair<HerdGroup, List<HerdCard>>>) {
    val cards: List<HerdCard> get() = groups.flatMap { it.second }
    val agents: Int get() = groups.filter { it.first != HerdGroup.Other }.sumOf { it.second.size }
}
