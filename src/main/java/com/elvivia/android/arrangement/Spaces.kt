package com.elvivia.android.arrangement

import com.elvivia.android.core.LABEL_SPACE
import com.elvivia.android.core.LABEL_TAB
import com.elvivia.android.core.LayoutDoc
import com.elvivia.android.core.Terminal

/** Final component of a path. */
fun folderName(path: String): String =
    path.trimEnd('/').substringAfterLast('/')
        .ifEmpty { path }

/** A tab's display name: its saved name, else the program we last saw running in it. */
internal fun tabTitle(name: String, shown: Terminal?): String =
    name.ifEmpty { taskTitle(shown) }

/**
 * Group live terminals into [Space]s: the stored layout carries splits, tabs and focus; a labelled
 * local terminal outside it joins the space its label names, else the space for its working
 * directory. Every other terminal is returned as an orphan.
 */
fun arrange(terminals: Collection<Terminal>, layout: LayoutDoc?): Arrangement {
    val live = terminals.filter { it.live }
    val byAddress = live.associateBy { it.address }
    val store = layout?.spaces.orEmpty()

    val spaces = store.map { SpaceBuilder.of(it, byAddress) }.toMutableList()

    // Terminals the stored layout already holds.
    val tabbed = spaces
        .flatMap { it.tabs }
        .flatMap { it.root.leaves.map { leaf -> leaf.terminal } }
        .toSet()

    val orphans = mutableListOf<Terminal>()
    for (t in byAddress.values.filter { it.address !in tabbed }.sortedWith(
        compareBy({ it.createdMs }, { it.address.length }, { it.address })
    )) {
        val labels = t.labels
        val spaceId = labels[LABEL_SPACE]
        val tab = labels[LABEL_TAB]

        // Unlabelled and other machines' terminals are not filed into a space.
        if (spaceId == null && tab == null || t.machine != null) {
            orphans += t
            continue
        }
        val named = spaces.firstOrNull { it.id != null && it.id == spaceId }
            ?: t.cwd.takeIf(String::isNotEmpty)?.let { folder ->
                spaces.firstOrNull { samePath(it.folder, folder) }
                    ?: SpaceBuilder(id = null, name = "", folder = folder.trimEnd('/'))
                        .also(spaces::add)
            }
        if (named != null) {
            named.place(t, tab)
        } else {
            orphans += t
        }
    }
    return Arrangement(
        spaces = spaces.mapNotNull { it.build(byAddress) },
        other = orphans,
    )
}

private fun samePath(a: String, b: String): Boolean =
    a.trimEnd('/') == b.trimEnd('/')
