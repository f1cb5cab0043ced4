/*
 * Checks readFile's three outcomes against real files read through runHere, with "~" resolved to
 * the temporary folder.
 */
package com.elvivia.android.preview

import com.elvivia.android.runHere
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ReadTest {
    @get:Rule val temp = TemporaryFolder()

    private fun read(path: String, most: Int = Int.MAX_VALUE) = runBlocking {
        // most is passed to runHere as its limit; the home lookup returns the temporary folder
        // with a trailing slash.
        readFile(path, null, { argv, cwd, _ -> runHere(argv, cwd, most) }, { temp.root.path + "/" })
    }

    @Test fun readsATextFileAndSaysWhyAMissingOneFails() {
        temp.newFile("notes.md").writeText("# Notes\nsecond\n")
        val bytes = read("~/notes.md") as FileRead.Bytes
        // The final newline does not produce an empty last line.
        assertEquals(TextShown.Lines(listOf("# Notes", "second")), textShown(bytes.bytes))
        assertEquals(FileRead.Failed("No such file or directory"), read("${temp.root}/none.md"))
        // The file is 15 bytes ("# Notes\n" is 8, "second\n" is 7), over the limit of 4, and
        // TooLarge reports that size.
        assertEquals(FileRead.TooLarge(15), read("${temp.root}/notes.md", most = 4))
    }
}
