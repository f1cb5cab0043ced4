/*
 * Drives a real TerminalView under Robolectric against a session that the test feeds by hand. Link
 * pushes bytes in through append and records every byte the view writes back. Client answers for
 * the view's client and keeps a Ctrl latch that lasts for one code point. shown() lays the view
 * out at a fixed size before each view test. The tests cover parsing and drawing output, the bytes
 * that typed input becomes, the finger scroller's row accounting, and drags that move the top row
 * into history and back.
 */
package com.termux.view

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.elvivia.android.R
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A session fed from the test that keeps what it writes. */
private class Link(client: TerminalSessionClient) : TerminalSession(100, client) {
    /**
     * Collects what the view sends to the session so the tests can compare it with expected
     * control sequences. The tests reset it between checks.
     */
    val written = ByteArrayOutputStream()

    fun feed(text: String) = text.toByteArray().let { append(it, it.size) }

    /**
     * Nothing is passed to the superclass write; the bytes only land in written.
     */
    override fun write(data: ByteArray, offset: Int, count: Int) {
        written.write(data, offset, count)
    }
}

/** A client that latches Ctrl like the key bar, spending it on the next character. */
private class Client : TerminalViewClient {
    /**
     * A test sets this to stand for an armed Ctrl. readControlKey reports it and onCodePoint
     * clears it.
     */
    var ctrl = false
    /**
     * The last row given to onTopRowChanged. Negative values are rows scrolled back into history,
     * as in the drag test's -3.
     */
    var top = 0
    var scrolledUp = false
    var emulatorSet = false

    override fun onWheeledUp(up: Boolean) {}
    override fun onKeyDown(keyCode: Int, e: KeyEvent, session: TerminalSession) = false
    override fun onKeyUp(keyCode: Int, e: KeyEvent) = false
    override fun copyModeChanged(copyMode: Boolean) {}
    override fun onLongPress(event: MotionEvent) = true
    override fun onSingleTapUp(e: MotionEvent) {}
    override fun onScale(scale: Float) = scale
    override fun onDragBegan(x: Float, y: Float) = true
    override fun onEmulatorSet() { emulatorSet = true }
    override fun onHistoryScrolledUp() { scrolledUp = true }
    override fun onTopRowChanged(row: Int) { top = row }
    override fun readControlKey() = ctrl
    override fun readAltKey() = false
    override fun readShiftKey() = false
    override fun readFnKey() = false
    /**
     * Clearing ctrl before returning false spends the latch on one character and leaves the code
     * point for the view to send.
     */
    override fun onCodePoint(codePoint: Int, ctrlDown: Boolean, session: TerminalSession): Boolean {
        ctrl = false
        return false
    }
    override fun shouldBackButtonBeMappedToEscape() = false
    override fun shouldEnforceCharBasedInput() = true
    override fun shouldUseCtrlSpaceWorkaround() = false
    override fun isTerminalViewSelected() = true
    override fun logError(tag: String, message: String) {}
    override fun logWarn(tag: String, message: String) {}
    override fun logInfo(tag: String, message: String) {}
    override fun logDebug(tag: String, message: String) {}
    override fun logVerbose(tag: String, message: String) {}
    override fun logStackTraceWithMessage(tag: String, message: String, e: Exception) {}
    override fun logStackTrace(tag: String, e: Exception) {}
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TerminalViewTest {
    private val client = Client()
    private lateinit var view: TerminalView
    private lateinit var link: Link

    /** A 400×240 view with 24-pixel rows, so 10 rows, showing a fresh session. */
    private fun shown() {
        val context = RuntimeEnvironment.getApplication()
        view = LayoutInflater.from(context).inflate(R.layout.terminal_view, null) as TerminalView
        view.setTerminalViewClient(client)
        view.setTextSize(20)
        view.setLineHeight(1.2f)
        // The session's client is a lambda that calls onScreenUpdated, so each feed reaches the
        // view.
        link = Link { view.onScreenUpdated() }
        view.attachSession(link)
        val host = FrameLayout(context).apply { addView(view) }
        // The view gets its size from this exact 400×240 measure and layout; the first test then
        // expects 10 rows.
        host.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        host.layout(0, 0, 400, 240)
    }

    /**
     * r may be negative to read rows in history, as row(client.top) does after a scroll back.
     */
    private fun row(r: Int) = view.mEmulator!!.let { it.screen.getSelectedText(0, r, it.mColumns, r) }

    /**
     * A drag at x=100: down, a move a third of the way, a move to the end, then a still hold from
     * 40 to 900 ms before lifting at 1000 ms. The hold keeps it a plain drag rather than a quick
     * flick.
     */
    private fun drag(fromY: Float, toY: Float) {
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float, at: Long) =
            MotionEvent.obtain(start, start + at, action, 100f, y, 0).also { view.onTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, fromY, 0)
        touch(MotionEvent.ACTION_MOVE, fromY + (toY - fromY) / 3, 20)
        touch(MotionEvent.ACTION_MOVE, toY, 40)
        touch(MotionEvent.ACTION_MOVE, toY, 900)
        touch(MotionEvent.ACTION_UP, toY, 1000)
    }

    @Test
    fun outputShowsInTheScreenTextAndDraws() {
        shown()
        assertTrue(client.emulatorSet)
        assertEquals(10, view.mEmulator!!.mRows)
        // \r\n starts row 1 at column 0. ESC[32m and ESC[0m only set and reset colour and print
        // nothing, so row 1 reads just world.
        link.feed("hello\r\n\u001b[32mworld\u001b[0m")
        assertEquals("hello", row(0))
        assertEquals("world", row(1))
        // Drawing into an offscreen bitmap only checks that rendering runs without throwing.
        view.draw(Canvas(Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun typedTextReachesTheSessionAsBytes() {
        shown()
        val input = view.onCreateInputConnection(EditorInfo())
        input.commitText("ls\n", 1)
        // The typed newline reaches the session as a carriage return.
        assertEquals("ls\r", link.written.toString())
        link.written.reset()
        client.ctrl = true
        input.commitText("cc", 1)
        // With Ctrl latched, the first c (0x63) goes out as 0x63 & 0x1f = 0x03. The latch is then
        // spent, so the second c goes out plain.
        assertEquals("\u0003c", link.written.toString())
        link.written.reset()
        // ESC[?1h turns on application cursor keys, so up is sent as ESC O A rather than ESC [ A.
        // The one-character delete then sends DEL (0x7f).
        link.feed("\u001b[?1h")
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        input.deleteSurroundingText(1, 0)
        assertEquals("\u001bOA\u007f", link.written.toString())
    }

    @Test
    fun blindStepsAreTakenBackAtTheRowsPerStepTheyWereShownWith() {
        // Two blind steps at 3 rows show 6; the first repaint tells 8, so a step is 4 rows.
        val scroll = FingerScroll(3.0, false, false)
        scroll.began()
        scroll.finger(6.0)
        assertEquals(2, scroll.frame(1.0, 0.016))
        // The repaint reports 8 rows; shown takes that count and nothing is left in flight.
        scroll.landed(8, 1.1)
        assertEquals(8, scroll.shown())
        assertEquals(0, scroll.inFlight())
    }

    @Test
    fun fingerDragMovesShownRowsIntoHistoryAndBack() {
        shown()
        link.feed((0 until 30).joinToString("\r\n") { "line $it" })
        assertEquals("line 20", row(0))
        drag(100f, 172f)
        assertTrue(client.scrolledUp)
        assertEquals(-3, client.top)
        assertEquals("line 17", row(client.top))
        // Output arriving meanwhile keeps the same rows in view.
        link.feed("\r\nline 30\r\nline 31")
        assertEquals("line 17", row(client.top))
        drag(172f, 0f)
        assertEquals(0, client.top)
        assertEquals("line 22", row(0))
    }
}
