/*
 * Checks how a terminal screen is read into a Decision, how its options become tappable Choices,
 * and how doingOn pulls the agent's current activity from a spinner line.
 */
package com.elvivia.android.arrangement

import com.elvivia.android.core.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DecisionTest {
    /**
     * A blocked agent's screen where ❯ marks option 1 as highlighted.
     */
    private val question = """
        ⏺ Update(Inbox.swift)
          ⎿  Added 9 lines
        ────────────────────────────────────────
         Do you want to make this edit to Inbox.swift?
         ❯ 1. Yes
           2. Yes, allow all edits during this session (shift+tab)
           3. No, and tell Claude what to do differently (esc)
    """.trimIndent()

    @Test fun aNumberedQuestionGivesItsChoicesAndEscDeclines() {
        val decision = decision(question, Status("blocked", "claude"))
        assertEquals("Do you want to make this edit to Inbox.swift?", decision.question)
        assertEquals(listOf(1 to true, 2 to false, 3 to false), decision.options.map { it.number to it.highlighted })
        // The decline comes first and is sent as esc. Option 2 becomes "Always", and option 1
        // becomes the primary "Yes" at the end, each sent as its number.
        val choices = choices(decision)
        assertEquals(
            listOf(Choice("No", "esc", false), Choice("Always", "2", false), Choice("Yes", "1", true)),
            choices,
        )
        assertEquals(listOf(true, false, false), choices.map { it.declines })
        assertEquals("Yes, apply", sheetLabel(choices.last()))

        // With no numbered options, the decision keeps only the status's title, and there are no
        // choices.
        val none = decision("api % ls\nREADME.md\napi % ", Status("idle", "claude", "Inbox"))
        assertEquals(Decision("Inbox", emptyList()), none)
        assertEquals(emptyList<Choice>(), choices(none))
    }

    @Test fun aChecklistKeepsItsBoxesAndEndsInNext() {
        // A checklist where option 1 is highlighted, option 2 is ticked, and option 3 is free
        // text.
        val screen = "Which parts?\n❯ 1. [ ] Tests\n  2. [x] Docs\n  3. Type something.\n"
        // The boxes come out as ☐ and ☑, the "Type something." option is dropped, and the list
        // ends with a primary Next sent as NEXT; rowOptions gives nothing for it.
        val choices = choices(decision(screen, null))
        assertEquals(
            listOf(Choice("No", ESC, false), Choice("☐ Tests", "1", false), Choice("☑ Docs", "2", false), Choice("Next", NEXT, true)),
            choices,
        )
        assertEquals(emptyList<Choice>(), rowOptions(choices))
    }

    @Test fun theSpinnerLineSaysWhatTheAgentIsDoing() {
        // The text before the ellipsis is kept, along with the token part after "·", while the
        // elapsed time is dropped. In the "•" form only "2 background" is kept, and a screen
        // without a spinner gives null.
        assertEquals(
            Doing("Checking the query plan", "↓ 14.4k tokens"),
            doingOn("⏺ Reading\n\n✻ Checking the query plan… (4m 50s · ↓ 14.4k tokens)\n\n> \n"),
        )
        assertEquals(Doing("Building the app"), doingOn("✻ Building the app…"))
        assertEquals(Doing("Working", null, listOf("2 background")), doingOn("• Working (12s • 2 background • esc to interrupt)"))
        assertNull(doingOn("api % ls\nREADME.md"))
    }
}
