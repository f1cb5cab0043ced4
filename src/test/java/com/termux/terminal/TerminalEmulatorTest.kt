package com.termux.terminal

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A session fed from the test that keeps what it writes. */
private class Fed(columns: Int, rows: Int) : TerminalSession(100, TerminalSessionClient {}) {
    val written = ByteArrayOutputStream()

    init {
        updateSize(columns, rows, 10, 20)
    }

    val e: TerminalEmulator get() = emulator!!

    fun feed(text: String) = text.toByteArray().let { append(it, it.size) }

    fun row(r: Int): String = e.screen.getSelectedText(0, r, e.mColumns, r)

    fun style(column: Int, r: Int): Long = e.screen.getRow(r).style(column)

    override fun write(data: ByteArray, offset: Int, count: Int) {
        written.write(data, offset, count)
    }
}

class TerminalEmulatorTest {

    @Test
    fun wrapsAtTheEdgeAndSelectsWrappedRowsAsOneLine() {
        val s = Fed(10, 4)
        s.feed("abcdefghijKL\r\n0123456789\r\nx  ")
        assertEquals("abcdefghij", s.row(0))
        assertEquals("KL", s.row(1))
        // A full row followed by CR LF takes one row, not two.
        assertEquals("0123456789", s.row(2))
        assertEquals(3, s.e.cursorRow)
        assertEquals("abcdefghijKL\n0123456789\nx", s.e.screen.getSelectedText(0, 0, 9, 3))
        assertEquals("cdefghijK", s.e.screen.getSelectedText(2, 0, 0, 1))
    }

    @Test
    fun scrollRegionKeepsOuterRowsAndTheTranscriptKeepsRowsScrolledOff() {
        val s = Fed(10, 5)
        s.feed("top\r\n1\r\n2\r\n3\r\nfoot")
        s.feed("\u001b[2;4r\u001b[4;1H\n")
        assertEquals(listOf("top", "2", "3", "", "foot"), (0..4).map(s::row))
        assertEquals(0, s.e.screen.activeTranscriptRows)
        // Reverse index at the region's top moves the region down.
        s.feed("\u001b[2;1H\u001bM")
        assertEquals(listOf("top", "", "2", "3", "foot"), (0..4).map(s::row))

        s.feed("\u001b[r\u001b[5;1H\r\nA\r\nB")
        assertEquals(2, s.e.screen.activeTranscriptRows)
        assertEquals("top", s.row(-2))
        assertEquals("foot\nA\nB", s.e.screen.getSelectedText(0, 2, 9, 4))
        s.feed("\u001b[3J")
        assertEquals(0, s.e.screen.activeTranscriptRows)
    }

    @Test
    fun erasesInsertsAndDeletes() {
        val s = Fed(10, 4)
        s.feed("0123456789\r\nabcdefghij\r\nABCDEFGHIJ\r\nklmnopqrst")
        s.feed("\u001b[1;4H\u001b[K\u001b[2;3H\u001b[1K\u001b[3;5H\u001b[2P\u001b[2@\u001b[3X")
        assertEquals(listOf("012", "   defghij", "ABCD   HIJ", "klmnopqrst"), (0..3).map(s::row))
        s.feed("\u001b[2;1H\u001b[L")
        assertEquals(listOf("012", "", "   defghij", "ABCD   HIJ"), (0..3).map(s::row))
        s.feed("\u001b[M\u001b[M")
        assertEquals(listOf("012", "ABCD   HIJ", "", ""), (0..3).map(s::row))
        s.feed("\u001b[2;2H\u001b[J")
        assertEquals(listOf("012", "A", "", ""), (0..3).map(s::row))
        s.feed("\u001b[2J")
        assertEquals(listOf("", "", "", ""), (0..3).map(s::row))
    }

    @Test
    fun sgrSetsPaletteIndexedAndTrueColours() {
        val s = Fed(20, 2)
        s.feed("\u001b[1;31ma\u001b[22;38;5;200;44mb\u001b[38;2;1;2;3;48:2::10:20:30mc\u001b[0;7;93md\u001b[me")
        val a = s.style(0, 0)
        assertEquals(1, TextStyle.foreground(a))
        assertEquals(TextStyle.BOLD, TextStyle.effect(a))
        val b = s.style(1, 0)
        assertEquals(200, TextStyle.foreground(b))
        assertEquals(4, TextStyle.background(b))
        assertEquals(0, TextStyle.effect(b))
        val c = s.style(2, 0)
        val palette = s.e.mColors.mCurrentColors
        assertEquals(0xff010203.toInt(), TextStyle.argb(TextStyle.foreground(c), palette))
        assertEquals(0xff0a141e.toInt(), TextStyle.argb(TextStyle.background(c), palette))
        val d = s.style(3, 0)
        assertEquals(11, TextStyle.foreground(d))
        assertEquals(TextStyle.COLOR_BACKGROUND, TextStyle.background(d))
        assertEquals(TextStyle.INVERSE, TextStyle.effect(d))
        val e = s.style(4, 0)
        assertEquals(TextStyle.COLOR_FOREGROUND, TextStyle.foreground(e))
        assertEquals(0, TextStyle.effect(e))
    }

    @Test
    fun alternateScreenAndInputModes() {
        val s = Fed(10, 3)
        s.feed("shell\r\n$ ")
        s.feed("\u001b[?1049h\u001b[?1h\u001b[?2004h\u001b[Hfull\r\n\r\n\r\nscreen")
        assertTrue(s.e.isAlternateBufferActive)
        assertEquals(listOf("", "", "screen"), (0..2).map(s::row))
        assertEquals(0, s.e.screen.activeTranscriptRows)
        assertTrue(s.e.isCursorKeysApplicationMode)
        s.e.paste("a\nb")
        assertEquals("\u001b[200~a\rb\u001b[201~", s.written.toString())

        s.feed("\u001b[?1049l\u001b[?1l\u001b[?2004l")
        assertFalse(s.e.isAlternateBufferActive)
        assertFalse(s.e.isCursorKeysApplicationMode)
        assertEquals(listOf("shell", "$", ""), (0..2).map(s::row))
        assertEquals(1 to 2, s.e.cursorRow to s.e.cursorCol)
        s.written.reset()
        s.e.paste("c")
        assertEquals("c", s.written.toString())
    }
}
