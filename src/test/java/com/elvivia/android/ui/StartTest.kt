package com.elvivia.android.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as the README's start command runs it: MainActivity opens on the machine list,
 * and the demonstration opens its herd. Each screen is drawn to a picture under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules

    @Test fun opensOnTheMachineListAndTheDemonstrationOnItsHerd() {
        // A fresh start has no machine: the list offers adding one, with the phone's key.
        compose.onNodeWithText("Add a machine").assertExists()
        compose.waitForText("ssh-ed25519", substring = true)
        compose.onNodeWithText("Copy line").assertExists()
        compose.picture("first-screen")

        compose.onNodeWithText("Try with sample data").performClick()
        // The demonstration's agents, each in its group.
        compose.waitForText("Needs you")
        compose.onNodeWithText("Demo").assertExists()
        for (group in listOf("Working", "Done", "Other terminals")) compose.onNodeWithText(group).assertExists()
        compose.onNodeWithText("Phone app inbox view").assertExists()
        compose.onNodeWithText("Migrate the database").assertExists()
        compose.picture("demo-herd")
    }
}
