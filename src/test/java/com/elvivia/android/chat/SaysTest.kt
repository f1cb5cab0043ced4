/*
 * Reads one Markdown reply with Says.of and checks the block shapes, the inline styled runs, the
 * table alignment and body rows, and the keyword and constant spans that codeTokens finds in a
 * fenced block.
 */
package com.elvivia.android.chat

import com.elvivia.android.chat.Says.Run
import com.elvivia.android.chat.Says.Shape
import org.junit.Assert.assertEquals
import org.junit.Test

class SaysTest {
    @Test fun aReplyReadsIntoBlocksAndStyledRuns() {
        val says = Says.of(
            """
            # Title

            Some **bold** and *it* with `code`, a [link](https://x.org/a) and [file](src/A.kt:3), see https://x.org/b.
            - one
              - [x] done
            1. first
            > quoted
            ---
            | a | b |
            |:--|--:|
            | 1 | 2 |
            ```kt
            val x = true
            ```
            """.trimIndent(),
        )
        val shapes = says.parts.map { it.shape }
        // The heading has parted false, and the paragraph that follows the blank line has parted
        // true.
        assertEquals(listOf(false, true), says.parts.take(2).map { it.parted })
        assertEquals(Shape.Heading(listOf(Run("Title"))), shapes[0])
        // A link whose target is a path with a line number becomes a file run, and a bare URL
        // becomes a url run of its own text.
        assertEquals(
            listOf(
                Run("Some "), Run("bold", bold = true), Run(" and "), Run("it", italic = true), Run(" with "),
                Run("code", code = true), Run(", a "), Run("link", url = "https://x.org/a"), Run(" and "),
                Run("file", file = "src/A.kt:3"), Run(", see "), Run("https://x.org/b", url = "https://x.org/b"), Run("."),
            ),
            (shapes[1] as Shape.Paragraph).runs,
        )
        // Bullets get an empty marker and numbered items keep "1.", indentation sets the level,
        // and only the [x] item carries checked true.
        assertEquals(
            listOf(Triple(0, "", null), Triple(1, "", true), Triple(0, "1.", null)),
            shapes.filterIsInstance<Shape.Item>().map { Triple(it.level, it.marker, it.checked) },
        )
        // Parts 5 and 6 are the quote and the --- rule.
        assertEquals(listOf(Shape.Quote(listOf(Run("quoted"))), Shape.Rule), shapes.subList(5, 7))
        val table = shapes[7] as Shape.Table
        // ":--" aligns to the start and "--:" to the end, and rows holds only the body row, not
        // the header.
        assertEquals(listOf(Says.Align.Start, Says.Align.End), table.align)
        assertEquals(listOf(listOf(listOf(Run("1")), listOf(Run("2")))), table.rows)
        val fence = shapes[8] as Shape.Fence
        assertEquals(Shape.Fence("val x = true", "kt"), fence)
        // In "val x = true", "val" spans offsets 0 to 3 and "true" spans 8 to 12.
        assertEquals(
            listOf(CodeSpan(0, 3, CodeToken.Keyword), CodeSpan(8, 12, CodeToken.Constant)),
            codeTokens(fence.code, fence.language),
        )
    }
}
