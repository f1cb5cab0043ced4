/*
 * Renders the licences screen on its own in a plain ComponentActivity and checks its title, the
 * Apache-2.0 group with an sshj notice under it, three more groups, and the Mermaid notice.
 */
package com.elvivia.android.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToKey
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LicensesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theLicensesScreenListsTheBundledNotices() {
        // Theme(null) { ... } wraps the screen, and Licenses gets an empty callback.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { Theme(null) { Licenses {} } }
        compose.onNodeWithText("Third-party licenses").assertExists()
        // The biggest group comes first, its notices under it.
        compose.onNodeWithText("Apache-2.0").assertExists()
        compose.onNodeWithText("sshj").assertExists()
        // Every licence has its group.
        for (licence in listOf("MIT", "Bouncy Castle", "Bitstream Vera")) {
            // Groups further down are found by scrolling the scrollable list to the licence's key.
            // This needs the list items to be keyed by licence name.
            compose.onNode(hasScrollAction()).performScrollToKey(licence)
            compose.onNodeWithText(licence).assertExists()
        }
        compose.onNodeWithText("Mermaid (mermaid.min.js)", substring = true).assertExists()
    }
}
