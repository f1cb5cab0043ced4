package com.elvivia.android.arrangement

import com.elvivia.android.core.Axis
import com.elvivia.android.core.Pane
import com.elvivia.android.core.SpaceDoc
import com.elvivia.android.core.TabDoc
import com.elvivia.android.core.Terminal

internal class SpaceBuilder(val id: String?, val name: String, val folder: String) {
    val tabs: MutableList<TabBuilder> = mutableListOf()

    /**
     * Drop a terminal into the tree: as a new split of its named tab when another terminal holds
     * that tab, else as the first leaf of a new tab.
     */
    fun place(t: Terminal, tab: String?) {
        val leaf = Pane.Leaf(t.address, t.address)
        val host = tab?.let { name -> tabs.firstOrNull { it.name == name } }
        if (host != null) {
            host.root = Pane.Split(
                id = "+${t.address}",
                axis = Axis.Row,
                percent = 50f,
                a = host.root,
                b = leaf,
            )
        } else {
            tabs += TabBuilder(
                key = if (tab != null) "${id ?: folder}/$tab" else t.address,
                name = tab.orEmpty(),
                root = leaf,
                focusPane = leaf.id,
                zoom = false,
            )
        }
    }

    /** No space without tabs; clamp saved focus to a pane that exists; title tabs from their live focus. */
    fun build(live: Map<String, Terminal>): Space? {
        if (tabs.isEmpty()) return null
        val title = name.ifEmpty { folderName(folder) }
        val built = tabs.map {
            val leaves = it.root.leaves
            val focus = leaves.firstOrNull { leaf -> leaf.id == it.focusPane } ?: leaves.first()
            Tab(
                key = it.key,
                name = it.name,
                title = tabTitle(it.name, live[focus.terminal]),
                root = it.root,
                focus = focus.terminal,
                zoom = it.zoom,
            )
        }
        return Space(id = id, title = title, folder = folder, tabs = built)
    }

    companion object {
        /** Stored doc plus live terminals: dead leaves pruned, splits collapsing. */
        fun of(doc: SpaceDoc, live: Map<String, Terminal>): SpaceBuilder {
            val space = SpaceBuilder(doc.id, doc.name, doc.folder)
            for (stored in doc.tabs) {
                val root = stored.root ?: continue
                val kept = root.keep { live.containsKey(it) } ?: continue
                space.tabs += TabBuilder(stored.id, stored.name, kept, stored.focus, stored.zoom)
            }
            return space
        }

        private fun Pane.keep(live: (String) -> Boolean): Pane? = when (this) {
            is Pane.Leaf -> if (live(terminal)) this else null
            is Pane.Split -> {
                val a = this.a.keep(live)
                val b = this.b.keep(live)
                when {
                    a != null && b != null -> copy(a = a, b = b)
                    else -> a ?: b
                }
            }
        }
    }
}
