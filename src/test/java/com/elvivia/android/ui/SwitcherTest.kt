package com.elvivia.android.ui

import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Searching the demonstration's terminals from the keyboard, opening one, and going back to the herd. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h800dp")
class SwitcherTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules

    @Test fun ctrlKSearchesAndSwitchesAndCtrlJGoesBackToTheHerd() {
        compose.onNodeWithText("Try with sample data").performClick()
        compose.waitForText("Needs you")
        compose.ctrl(KeyEvent.KEYCODE_K)
        compose.onNodeWithText("Agents and terminals").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("seed")
        // The sheet holds only the hit; the herd under it still shows both.
        compose.onAllNodesWithText("Seed fixtures").assertCountEquals(2)
        compose.onAllNodesWithText("Migrate the database").assertCountEquals(1)
        // Enter opens the first hit: the page replaces the herd on a phone.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("By state").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Seed fixtures", substring = true).assertExists()
        compose.ctrl(KeyEvent.KEYCODE_J, shift = true)
        compose.waitForText("By state")
        compose.onNodeWithText("Needs you").assertExists()
    }
}
