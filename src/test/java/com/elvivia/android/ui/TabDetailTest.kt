package com.elvivia.android.ui

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.termux.view.TerminalView
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// A tab's page, opened from the demonstration's herd through MainActivity: one class per job, as
// the app's process-wide lifecycle owner starts only once in a test class's sandbox.

/** The demonstration, on the page of the agent titled [title]. */
private fun Host.openAgent(title: String) {
    onNodeWithText("Try with sample data").performScrollTo().performClick()
    waitForText(title)
    onNodeWithText(title).performClick()
}

private fun Host.shows(text: String) = waitForText(text, substring = true)

private fun Host.chooseInMenu(item: String) {
    onNodeWithContentDescription("More").performClick()
    onNodeWithText(item).performClick()
}

/** The terminal view on screen that shows [text], once one does. */
fun Host.terminalShowing(text: String): TerminalView {
    var found: TerminalView? = null
    waitUntil(20_000) {
        found = views(activity.window.decorView).firstOrNull { text in screenOf(it) }
        found != null
    }
    return found!!
}

fun views(view: View): List<TerminalView> = when (view) {
    is TerminalView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
    else -> emptyList()
}

fun screenOf(view: TerminalView) =
    view.mEmulator?.let { it.screen.getSelectedText(0, 0, it.mColumns, it.mRows - 1) }.orEmpty()

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuestionCardTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules

    @Test fun theBlockedAgentsQuestionIsAnsweredFromItsCard() = with(compose) {
        openAgent("Phone app inbox view")
        // Under its terminal, then in its chat, the question shows with its choices.
        shows("Do you want to make this edit to Inbox.swift?")
        chooseInMenu("Show as chat")
        shows("Review")
        shows("Do you want to make this edit to Inbox.swift?")
        // No declines with Esc, and the agent leaves the file, so the turn changed none.
        onNodeWithText("No").performClick()
        shows("I left Inbox.swift as it was.")
        onAllNodesWithText("Changed 1 file").assertCountEquals(0)
        // A swipe turns to the tab's next pane, under its own head.
        onNode(hasScrollAction()).performTouchInput { swipeLeft() }
        shows("Migrate the database")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposerTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules

    @Test fun aMessageSentFromTheComposerGetsItsReplyInTheChat() = with(compose) {
        openAgent("Selection across wrapped lines")
        chooseInMenu("Show as chat")
        onNodeWithContentDescription("Message").performTextInput("why is it slow")
        onNodeWithContentDescription("Send").performClick()
        shows("why is it slow")
        shows("This is a demo, so nothing runs.")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChangesTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules

    @Test fun theWaitedEditAndATurnsChangesOpenTheirSheetsAndAFilePreview() = with(compose) {
        openAgent("Phone app inbox view")
        chooseInMenu("Show as chat")
        shows("Review")
        onNodeWithText("Review").performClick()
        shows("Yes, apply")
        onNodeWithText("Sources/Inbox.swift").assertExists()
        onNodeWithContentDescription("Close").performClick()
        onNodeWithText("main.go").performClick()
        shows("Preview")
        onNodeWithText("Preview").performClick()
        // The demonstration reads no files, and its preview says so.
        shows("Not in the demo")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalPaneTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules

    @Test fun aShellsTerminalPaneRunsATypedCommandAndItsKeyBarLatchesCtrl() = with(compose) {
        openAgent("Selection across wrapped lines")
        chooseInMenu("New pane")
        val shell = terminalShowing("api % ")
        val input = shell.onCreateInputConnection(EditorInfo())
        input.commitText("ls\n", 1)
        terminalShowing("This is a demo, so nothing runs.")
        input.commitText("abc", 1)
        onNodeWithContentDescription("Control").performClick()
        onNodeWithContentDescription("Control").assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Armed"))
        // Ctrl+U (0x15) clears the line typed so far, and the latch is spent on it.
        input.commitText("u", 1)
        input.commitText("hi\n", 1)
        terminalShowing("api % hi\n")
        assertFalse("abc" in screenOf(shell))
        // A sideways drag over the terminal is the pager's: it turns back to the agent's pane.
        onAllNodesWithText("Selection across wrapped lines").assertCountEquals(0)
        onRoot().performTouchInput { swipeRight() }
        shows("Selection across wrapped lines")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToBottomTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules

    @Test fun anAgentScrolledBackByADragIsBroughtBackToItsLatestOutputByTheButton() = with(compose) {
        openAgent("Migrate the database")
        val agent = terminalShowing("Checking the query plan")
        // Dragged down, the agent scrolls back through its own output and prints its jump row.
        onRoot().performTouchInput { swipeDown(centerY - 300f, centerY + 300f, 300) }
        terminalShowing("Jump to bottom")
        onAllNodesWithText("New output").assertCountEquals(0)
        onNodeWithContentDescription("To the latest output").performClick()
        waitUntil(20_000) { "Jump to bottom" !in screenOf(agent) && "Checking the query plan" in screenOf(agent) }
        waitUntil(5_000) { onAllNodesWithContentDescription("To the latest output").fetchSemanticsNodes().isEmpty() }
    }
}
