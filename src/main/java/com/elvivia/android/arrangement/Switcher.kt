package com.elvivia.android.arrangement

/**
 * The switcher's rows: the shown tab's other panes first, then the herd's groups, each filtered
 * and ranked by [query]; empty groups are dropped.
 */
fun switcher(
    herd: Herd,
    arrangement: Arrangement,
    machine: String,
    shown: String?,
    query: String,
): List<Pair<SwitcherGroup, List<SwitcherRow>>> {
    val tab = shown?.let { arrangement.find(it) }?.second
    val tabMates = tab?.root?.leaves?.map { it.terminal }.orEmpty().filter { it != shown }
    val cards = herd.cards.associateBy { it.terminal.address }
    val multiMachine = herd.cards.map { it.terminal.machine }.distinct().size > 1

    fun rows(cards: List<HerdCard>): List<SwitcherRow> = cards
        .mapNotNull { c ->
            Match.of(query, c.title)?.let {
                it.score to SwitcherRow(
                    card = c,
                    place = placeOf(c, arrangement, if (multiMachine) machine else null),
                )
            }
        }
        .sortedByDescending { (score, _) -> score }
        .map { (_, row) -> row }

    // "This tab" follows the shown tab's pane order, not the herd's.
    val thisTab = tabMates.mapNotNull { cards[it] }
    val byHerd = herd.groups
        .map { (group, members) ->
            groupOf(group) to members.filter {
                it.terminal.address !in tabMates && it.terminal.address != shown
            }
        }
    return (listOf(SwitcherGroup.ThisTab to thisTab) + byHerd)
        .map { (group, members) -> group to rows(members) }
        .filter { (_, rows) -> rows.isNotEmpty() }
}

private fun groupOf(g: HerdGroup): SwitcherGroup = when (g) {
    HerdGroup.NeedsYou -> SwitcherGroup.NeedsYou
    HerdGroup.Working -> SwitcherGroup.Working
    HerdGroup.Finished -> SwitcherGroup.Done
    HerdGroup.Other -> SwitcherGroup.Other
}

/** Where a card lives: its machine (only when [machine] is given), space, tab and program. */
private fun placeOf(c: HerdCard, arrangement: Arrangement, machine: String?): String {
    val (space, tab) = arrangement.find(c.terminal.address) ?: (null to null)
    return listOfNotNull(
        if (machine != null) c.terminal.machine ?: machine else null,
        space?.title,
        tab?.name?.takeIf { it.isNotEmpty() && it != c.title },
        c.program,
    ).joinToString(" · ")
}

/**
 * The terminal [by] steps away from [shown] through the herd's groups, leaving out Other; the
 * first one when [shown] is not among them and [by] is positive.
 */
fun stepOf(herd: Herd, shown: String, by: Int): String? {
    val order = herd.groups
        .filter { it.first != HerdGroup.Other }
        .flatMap { it.second }
        .map { it.terminal.address }
    val i = order.indexOf(shown)
    if (i < 0) return order.firstOrNull().takeIf { by > 0 }
    return order.getOrNull(i + by)
}
