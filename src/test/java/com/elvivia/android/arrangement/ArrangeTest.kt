/*
 * Checks how one set of six terminals is arranged into spaces, tabs and panes, how the herd groups
 * them by status, and the switcher rows built from the herd with and without a search query.
 */
package com.elvivia.android.arrangement

import com.elvivia.android.core.Pane
import com.elvivia.android.core.Status
import com.elvivia.android.core.Terminal
import org.junit.Assert.assertEquals
import org.junit.Test

class ArrangeTest {
    /**
     * Builds a live terminal; when a status is given, its statusMs equals the creation time.
     */
    private fun live(address: String, created: Long, cwd: String = "/w/api", labels: Map<String, String> = emptyMap(), status: Status? = null) =
        Terminal(address, labels = labels, cwd = cwd, state = "live", createdMs = created, status = status, statusMs = status?.let { created })

    /**
     * Space and tab labels; a1 and m2/a4 carry both, a2 carries only the tab label.
     */
    private val tabbed = mapOf("elvivia.space" to "s", "elvivia.tab" to "main")
    /**
     * a1's cwd ends in a slash, and a6 has exited and has no creation time or status.
     */
    private val terminals = listOf(
        live("a1", 1, "/w/api/", tabbed, Status("blocked", "claude", "Inbox view")),
        live("a2", 2, labels = mapOf("elvivia.tab" to "main"), status = Status("working", "codex", "Migrate")),
        live("a3", 3, status = Status("done", "claude", "Seed data")),
        live("m2/a4", 4, labels = tabbed),
        live("a5", 5),
        Terminal("a6", labels = tabbed, cwd = "/w/api", state = "exited"),
    )

    @Test fun labelledTerminalsFormSpacesTabsPanesAndTheHerd() {
        // a1 and a2 share one tab in the single space. The folder comes out without a1's trailing
        // slash, and the tab key joins folder and name. a3, m2/a4 and a5 fall into other, and the
        // exited a6 appears nowhere.
        val arrangement = arrange(terminals, null)
        val space = arrangement.spaces.single()
        assertEquals(listOf("api", "/w/api"), listOf(space.title, space.folder))
        val tab = space.tabs.single()
        assertEquals(listOf("/w/api/main", "main", "a1"), listOf(tab.key, tab.name, tab.focus))
        val split = tab.root as Pane.Split
        assertEquals(listOf("a1", "a2"), split.leaves.map { it.terminal })
        assertEquals(50f, split.percent)
        assertEquals(listOf("a3", "m2/a4", "a5"), arrangement.other.map { it.address })

        // Status decides the group: blocked is NeedsYou, working is Working, done is Finished, and
        // terminals without a status are Other. The three with a status count as agents.
        val herd = herd(terminals, arrangement, emptySet(), "box")
        assertEquals(
            listOf(HerdGroup.NeedsYou to listOf("a1"), HerdGroup.Working to listOf("a2"),
                HerdGroup.Finished to listOf("a3"), HerdGroup.Other to listOf("m2/a4", "a5")),
            herd.groups.map { (group, cards) -> group to cards.map { it.terminal.address } },
        )
        assertEquals(3, herd.agents)

        // With a1 current and an empty query, ThisTab holds only a2, whose place joins host, space
        // title, tab and agent. The query "seed" keeps only a3, whose status title is "Seed data".
        val rows = switcher(herd, arrangement, "box", "a1", "")
        assertEquals(listOf(SwitcherGroup.ThisTab, SwitcherGroup.Done, SwitcherGroup.Other), rows.map { it.first })
        assertEquals("box · api · main · codex", rows[0].second.single().place)
        assertEquals(listOf("a3"), switcher(herd, arrangement, "box", "a1", "seed").flatMap { it.second }.map { it.card.terminal.address })
    }
}
