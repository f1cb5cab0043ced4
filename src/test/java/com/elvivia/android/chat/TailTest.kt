/*
 * Drives Tail on real files through runHere. It checks that lines are followed as the file grows,
 * that a first read from the end is extended by earlier reads back to the start, that an overlong
 * line is passed over as Skipped, and that a file that never existed is told apart from one
 * deleted after it was read.
 */
package com.elvivia.android.chat

import com.elvivia.android.runHere
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class TailTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Builds a Tail on the file's path, with the library's defaults unless a test sets smaller
     * limits.
     */
    private fun tail(file: File, firstRead: Long = FIRST_READ, part: Long = PART, mostRead: Long = MOST_READ) =
        Tail(file.path, firstRead, part, mostRead) { runHere(it) }

    /**
     * Casts each read to Read.Line, so any Skipped read fails the test.
     */
    private fun texts(reads: List<Read>) = reads.map { (it as Read.Line).text }

    @Test fun followsAGrowingFileLineByLine() = runBlocking {
        val file = temp.newFile("r.jsonl").apply { writeText("a\nb\nc\n") }
        val tail = tail(file)
        assertEquals(listOf("a", "b", "c"), texts(tail.next()))
        file.appendText("d\ne")
        // "e" has no newline yet, so it is held back until one is appended; with nothing new,
        // next() gives an empty list.
        assertEquals(listOf("d"), texts(tail.next()))
        file.appendText("\n")
        assertEquals(listOf("e"), texts(tail.next()))
        assertEquals(emptyList<Read>(), tail.next())
    }

    @Test fun readsBackTowardsTheStartFromALineStart() = runBlocking {
        // Ten lines of 10 bytes each, so line N starts at byte 10·N in a 100-byte file.
        val file = temp.newFile("r.jsonl").apply { writeText((0..9).joinToString("") { "line-000$it\n" }) }
        val tail = tail(file, firstRead = 25, part = 30, mostRead = 1000)
        // The first read covers the last 25 bytes, from byte 75, yet line-0007, which starts at
        // byte 70, comes back whole.
        assertEquals(listOf("line-0007", "line-0008", "line-0009"), texts(tail.next()))
        assertTrue(tail.hasEarlier)
        // Calls earlier() until it returns an empty list. Each batch holds lines before the
        // previous one, so the batches are reversed before being flattened.
        val earlier = generateSequence { runBlocking { tail.earlier() }.takeIf { it.isNotEmpty() } }.toList()
        assertEquals((0..6).map { "line-000$it" }, earlier.reversed().flatMap(::texts))
        assertEquals(false, tail.hasEarlier)
    }

    @Test fun passesOverOverlongLinesAndTellsAMissingFileFromAGoneOne() = runBlocking {
        val file = File(temp.root, "r.jsonl")
        val tail = tail(file, firstRead = 8, part = 8, mostRead = 16)
        // A file that does not exist yet gives no lines and leaves the tail waiting.
        assertEquals(emptyList<Read>(), tail.next())
        assertTrue(tail.waiting)
        file.writeText("short\n")
        assertEquals(listOf("short"), texts(tail.next()))
        file.appendText("x".repeat(40) + "\nafter\n")
        // The 40 x's and their newline are 41 bytes, more than mostRead of 16, so the read reports
        // a skip at byte 6, just after "short\n", that is 41 bytes long.
        assertEquals(listOf(Read.Skipped(6, 41)), tail.next())
        assertEquals(listOf("after"), texts(tail.next()))
        file.delete()
        // Once the file has been read, deleting it makes next() throw Gone instead of waiting.
        assertThrows(Gone::class.java) { runBlocking { tail.next() } }
        // Makes runBlocking return Unit, as a JUnit test method must, rather than the exception
        // that assertThrows returns.
        Unit
    }
}
