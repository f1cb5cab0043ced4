/*
 * Through MainActivity and the sample data, this opens the new-terminal form, starts a terminal
 * named "notes" in /home/demo/api, waits for its page, then goes back to check that "notes" is
 * listed in the herd's "By space" view.
 */
package com.elvivia.android.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starting a terminal in a folder from the demonstration's herd. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class NewTerminalTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules

    @Test fun aNewTerminalAppearsInTheHerd() {
        // The button can be below the first screen, so the test scrolls to it first.
        compose.onNodeWithText("Try with sample data").performScrollTo().performClick()
        compose.waitForText("Needs you")
        compose.onNodeWithContentDescription("New terminal").performClick()
        compose.onNodeWithText("Start where?").performTextInput("/home/demo/api")
        compose.onNodeWithText("Terminal tab name").performTextInput("notes")
        compose.onNodeWithText("Start").performClick()
        // It opens, and back on the herd it is a tab of the folder's space.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("By state").fetchSemanticsNodes().isEmpty() }
        // The back press goes through the activity's own dispatcher, on its thread.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("By space")
        // The herd comes back in its "By state" view, so the test switches to "By space" to look
        // for the tab.
        compose.onNodeWithText("By space").performClick()
        compose.waitForText("notes")
    }
}
