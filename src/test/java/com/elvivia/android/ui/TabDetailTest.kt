package com.elvivia.android.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.termux.view.TerminalView
import org.junit.Assert.assertFalse
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import com.elvivia.android.app.App
import com.elvivia.android.app.AppModel
import com.elvivia.android.app.Link
import com.elvivia.android.core.CloseReason
import com.elvivia.android.host.AndroidKeyStoreStandIn
import com.elvivia.android.terminal.LocalTerminals
import com.elvivia.android.terminal.TerminalStore
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A tab's page on the demonstration. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TabDetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var model: AppModel
    private lateinit var page: ActivityController<ComponentActivity>
    private lateinit var activity: ComponentActivity

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    /** The page goes before the demonstration, so nothing of it outlives the test. */
    @After fun leave() {
        page.pause().stop().destroy()
        model.leaveDemo()
    }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).onFirst().printToString() + "\n" + model.screens.value)
            assertTrue("timed out", System.currentTimeMillis() < end)
            compose.mainClock.advanceTimeBy(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun shows(text: String) = until { compose.onAllNodesWithTextCount(text) > 0 }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    /** The demonstration, on the page of the tab that holds [address]; a terminal opened from it
     *  takes the page to its own tab. */
    private fun open(address: String) {
        model = ApplicationProvider.getApplicationContext<App>().start(null)
        model.tryDemo()
        model.foreground(true)
        until { model.live.value.core != null && address in model.live.value.terminals }
        page = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = page.get()
        activity.setContent {
            Theme(null) {
                LinksAsk {
                    val scope = rememberCoroutineScope()
                    val previews = remember { Previews(model::read, model::home, scope) }
                    val live by model.live.collectAsState()
                    var at by remember { mutableStateOf(address) }
                    CompositionLocalProvider(LocalTerminals provides remember { TerminalStore() }, LocalPreviews provides previews) {
                        live.arrangement.find(at)?.let { (space, tab) ->
                            TabDetail(model, space, tab, at, false, { _, _ -> }, {}, { at = it }, {}, {}, {}, {})
                        }
                    }
                    previews.shown.forEach { PreviewPage(it, previews) }
                }
            }
        }
    }

    private fun chooseInMenu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** The terminal views on screen, by the text they show. */
    private fun terminalShowing(text: String): TerminalView {
        var found: TerminalView? = null
        until {
            found = views(activity.window.decorView).firstOrNull { text in screenOf(it) }
            found != null
        }
        return found!!
    }

    private fun views(view: View): List<TerminalView> = when (view) {
        is TerminalView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenOf(view: TerminalView) = view.mEmulator?.let { it.screen.getSelectedText(0, 0, it.mColumns, it.mRows - 1) }.orEmpty()

    @Test fun theBlockedAgentsQuestionIsAnsweredFromItsCard() {
        open("demo1")
        // Under its terminal, then in its chat, the question shows with its choices.
        shows("Do you want to make this edit to Inbox.swift?")
        chooseInMenu("Show as chat")
        shows("Review")
        shows("Do you want to make this edit to Inbox.swift?")
        // No declines with Esc, and the agent leaves the file.
        compose.onNodeWithText("No").performClick()
        shows("I left Inbox.swift as it was.")
        // A swipe turns to the tab's next pane, under its own head.
        compose.onNode(hasScrollAction()).performTouchInput { swipeLeft() }
        shows("Migrate the database")
    }

    @Test fun aMessageSentFromTheComposerGetsItsReplyInTheChat() {
        open("demo4")
        chooseInMenu("Show as chat")
        compose.onNodeWithContentDescription("Message").performTextInput("why is it slow")
        compose.onNodeWithContentDescription("Send").performClick()
        shows("why is it slow")
        shows("This is a demo, so nothing runs.")
    }

    @Test fun theWaitedEditAndATurnsChangesOpenTheirSheetsAndAFilePreview() {
        open("demo1")
        chooseInMenu("Show as chat")
        shows("Review")
        compose.onNodeWithText("Review").performClick()
        shows("Yes, apply")
        compose.onNodeWithText("Sources/Inbox.swift").assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("main.go").performClick()
        shows("Preview")
        compose.onNodeWithText("Preview").performClick()
        // The demonstration reads no files, and its preview says so.
        shows("Not in the demo")
    }

    @Test fun aShellsTerminalPaneRunsATypedCommandAndItsKeyBarLatchesCtrl() {
        open("demo4")
        chooseInMenu("New pane")
        val shell = terminalShowing("api % ")
        val input = shell.onCreateInputConnection(EditorInfo())
        input.commitText("ls\n", 1)
        terminalShowing("This is a demo, so nothing runs.")
        input.commitText("abc", 1)
        compose.onNodeWithContentDescription("Control").performClick()
        compose.onNodeWithContentDescription("Control").assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Armed"))
        // Ctrl+U (0x15) clears the line typed so far, and the latch is spent on it.
        input.commitText("u", 1)
        input.commitText("hi\n", 1)
        terminalShowing("api % hi\n")
        assertFalse("abc" in screenOf(shell))
    }
}
