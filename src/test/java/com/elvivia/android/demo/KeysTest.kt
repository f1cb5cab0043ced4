package com.elvivia.android.demo

import org.junit.Assert.assertEquals
import org.junit.Test

/** What the demo reads from the bytes a terminal view sends. */
class KeysTest {
    @Test
    fun sequencesMouseReportsAndKeysReadAsTheirMeaning() {
        val keys = Keys()
        // Wheel up and down, a left press and its release on row 5, ctrl+End, Esc, Enter on an empty line.
        assertEquals(
            listOf(Heard.Wheel(1), Heard.Wheel(-1), Heard.Click(4), Heard.ToEnd, Heard.Key("esc"), Heard.Key("enter")),
            keys.read("\u001b[<64;3;5M\u001b[<65;3;5M\u001b[<0;3;5M\u001b[<0;3;5m\u001b[1;5F\u001b\r"),
        )
        // A bracketed paste and focus reports leave only the pasted text; an arrow key is outside the demo.
        assertEquals(listOf(Heard.Typed, Heard.Typed, Heard.Outside), keys.read("\u001b[I\u001b[200~ab\u001b[201~\u001b[O\u001b[A"))
        assertEquals(listOf(Heard.Message("ab")), keys.read("\r"))
    }
}
