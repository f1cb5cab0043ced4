/*
 * Runs a TerminalLink inside a TerminalView under Robolectric, on a new shell of the demo core. It
 * checks three paths: shell output reaching the emulator's screen, text committed through the
 * view's input connection reaching the core with a latched Ctrl, and taps on a URL or file path in
 * the output reaching the client's callbacks. Each test goes through shell, which fills the
 * lateinit fields, starts link.run in a child coroutine, waits for the "api %" prompt, and cancels
 * the link when the test body ends. The screen, until and tap helpers read the emulator's cell
 * grid.
 */
package com.elvivia.android.terminal

import android.app.Application
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.elvivia.android.R
import com.elvivia.android.core.Core
import com.elvivia.android.core.RunParams
import com.elvivia.android.demo.DemoCore
import com.termux.view.TerminalView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A TerminalLink shown in a TerminalView with its Client, on a new shell of the demo core. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalLinkTest {
    /**
     * The clock always returns the same instant, so the demo core's timestamps do not change
     * between runs.
     */
    private val demo = DemoCore(pace = 60_000L, now = { 1_700_000_000_000L })
    /**
     * These are set only inside shell, so a test body must run through shell before it reads any
     * of them.
     */
    private lateinit var core: Core
    private lateinit var address: String
    private lateinit var client: Client
    private lateinit var view: TerminalView

    /**
     * JUnit runs this after every test, including failed ones, so the demo core is closed each
     * time.
     */
    @After fun close() = demo.close()

    /** Runs [test] with the shell's prompt shown in a 400×240 view. */
    private fun shell(test: suspend CoroutineScope.() -> Unit) = runBlocking {
        core = demo.connect()
        // The returned address names this shell for the send and read calls in the tests.
        address = core.run(RunParams(cwd = "/home/demo/api")).address
        val context = RuntimeEnvironment.getApplication()
        client = Client(context)
        val link = TerminalLink(address, client) {}
        view = LayoutInflater.from(context).inflate(R.layout.terminal_view, null) as TerminalView
        // The view and the client point at each other, because the client's view is set just
        // below.
        view.setTerminalViewClient(client)
        view.setTextSize(20)
        view.setLineHeight(1.2f)
        client.view = view
        view.attachSession(link)
        val host = FrameLayout(context).apply { addView(view) }
        // Measuring and laying out at exactly 400×240 pixels gives the view a width, which tap
        // needs when it scans pixels for a cell.
        host.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        host.layout(0, 0, 400, 240)
        // link.run is a child of runBlocking, so runBlocking cannot return until this job ends.
        val running = launch { link.run(MutableStateFlow(core)) }
        try {
            // One 20-second limit covers both the wait for the prompt and the test body. If it
            // runs out, the test fails with a timeout.
            withTimeout(20_000) {
                until { "api %" in screen() }
                test()
            }
        } finally {
            // The link is cancelled in finally because runBlocking would otherwise wait forever
            // for the running child.
            running.cancel()
        }
    }

    /**
     * Selects from column 0 of row 0 to the last column of the last row, which is the whole
     * visible screen.
     */
    private fun screen() = view.mEmulator!!.let { it.screen.getSelectedText(0, 0, it.mColumns, it.mRows - 1) }

    private suspend fun until(done: suspend () -> Boolean) {
        // Polls every 20 ms and has no limit of its own. The withTimeout in shell is what ends a
        // wait that never succeeds.
        while (!done()) delay(20)
    }

    @Test
    fun theShellsOutputShowsInTheScreenText() = shell {
        core.send(address, "hello")
        until { "This is a demo, so nothing runs." in screen() }
        // Comparing against whole lines checks that the echoed prompt and command appear together
        // on one line. The screen is passed as the failure message.
        assertTrue(screen(), "api % hello" in screen().lines())
    }

    @Test
    fun typedTextAndALatchedCtrlReachTheCore() = shell {
        // The key target is wired to the view and installed on the client, so committed text goes
        // through its Ctrl latch.
        val keys = KeyTarget().also { it.view = view }
        client.keys = keys
        val input = view.onCreateInputConnection(EditorInfo())
        input.commitText("abc", 1)
        keys.press(Key.Ctrl, keyboardShown = true)
        // Ctrl+U (0x15) clears the line typed so far, and the latch is spent on it.
        input.commitText("u", 1)
        // One letter spends the latch.
        assertEquals(Latch.Off, keys.ctrl)
        input.commitText("hi\n", 1)
        // This waits on the core's own record rather than the screen, because the assertions are
        // about what reached the core.
        until { "This is a demo" in core.read(address) }
        val read = core.read(address)
        assertTrue(read, "api % hi\n" in read)
        // "abc" is missing only if the Ctrl+U sent before "hi" cleared it.
        assertFalse("abc" in read)
    }

    @Test
    fun tappingAUrlOrAFilePathInTheOutputOpensIt() = shell {
        val opened = mutableListOf<String>()
        // Both callbacks add to one prefixed list, so the check below also proves which kind each
        // tap opened and in what order.
        client.opens = { opened += "link $it" }
        client.files = { opened += "file $it" }
        // The expected values drop the trailing comma after the URL and the trailing period after
        // "docs/guide.md:12".
        core.send(address, "see https://example.org/docs/terminal-links, then docs/guide.md:12.")
        until { "This is a demo" in screen() }
        // The line wraps, so the tap on the URL's second row finds it through the wrap.
        tap("links")
        tap("guide")
        assertEquals(listOf("link https://example.org/docs/terminal-links", "file docs/guide.md:12"), opened)
    }

    /** Taps the first cell of [word] in the line the shell echoed. */
    private fun tap(word: String) {
        val e = view.mEmulator!!
        // The echoed line is found by its start, "api % see".
        val top = (0 until e.mRows).first { e.screen.getSelectedText(0, it, e.mColumns, it).startsWith("api % see") }
        // Text selected from the echoed row to the bottom, with wrapped rows read as one run. That
        // lets the offset be split into a row and a column.
        val index = e.screen.getSelectedText(0, top, e.mColumns, e.mRows - 1).indexOf(word)
        // For example, on a 30-column screen an index of 45 is row top + 1, column 15.
        val row = top + index / e.mColumns
        val column = index % e.mColumns
        // The y coordinate is the vertical middle of the row, in pixels.
        val y = (row + 0.5f) * view.mRenderer.fontLineSpacing
        // The x coordinate is the first pixel that cellAt maps to the column, plus one pixel so
        // the tap lands inside the cell.
        val x = (0 until view.width).first { view.cellAt(it.toFloat(), y)[0] == column } + 1f
        val start = SystemClock.uptimeMillis()
        // A down and an up at the same point, 10 ms apart, make a single tap. Each event is
        // recycled after the view handles it.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(start, start + 10, action, x, y, 0).also { view.onTouchEvent(it); it.recycle() }
        }
    }
}
