package com.elvivia.android.terminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinksTest {
    private val line = "See (https://example.org/docs?a=1), then open docs/guide.md:12, not notes.txt."

    @Test
    fun urlAndPathUnderTheColumnLoseTheirClosingPunctuation() {
        assertEquals("https://example.org/docs?a=1", linkAt(line, line.indexOf("example")))
        assertNull(linkAt(line, line.indexOf("then")))
        assertEquals("docs/guide.md:12", fileAt(line, line.indexOf("guide")))
        // Only files that can be previewed are taken.
        assertNull(fileAt(line, line.indexOf("notes")))
        assertNull(fileAt(line, line.indexOf("example")))
    }
}
