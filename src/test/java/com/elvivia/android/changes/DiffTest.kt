/*
 * Builds a real git repository in a temporary folder, runs diffCommand in it through runHere, and
 * checks that folderChanges parses the output into files with added and deleted counts and
 * numbered lines.
 */
package com.elvivia.android.changes

import com.elvivia.android.runHere
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class DiffTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Feeds the exit code, standard output and standard error of diffCommand, all run in the
     * folder, to folderChanges.
     */
    private fun changes(folder: File): FolderChanges =
        runHere(diffCommand, folder.path).let { folderChanges(it.code, it.output.decodeToString(), it.errors.decodeToString()) }

    /**
     * The author identity is passed with -c so the commit works even where git has no user
     * configured.
     */
    private fun git(folder: File, vararg args: String) =
        runHere(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args, folder.path)

    @Test fun aRepositorysDiffParsesIntoFilesAndHunks() {
        val repo = temp.newFolder("repo")
        git(repo, "init", "-q")
        File(repo, "a.txt").writeText((1..10).joinToString("\n", postfix = "\n") { "line $it" })
        File(repo, "gone.txt").writeText("old\n")
        git(repo, "add", ".")
        git(repo, "commit", "-q", "-m", "first")
        File(repo, "a.txt").writeText((1..10).joinToString("\n", postfix = "\n") { if (it == 8) "changed" else "line $it" })
        File(repo, "gone.txt").delete()

        val files = (changes(repo) as FolderChanges.Files).files
        assertEquals(listOf("a.txt" to (1 to 1), "gone.txt" to (0 to 1)), files.map { it.path to (it.added to it.deleted) })
        val a = files[0].lines
        assertEquals(Line.Kind.Hunk, a[0].kind)
        assertEquals(
            listOf(Line(Line.Kind.Context, "line 5", 5), Line(Line.Kind.Deleted, "line 8"), Line(Line.Kind.Added, "changed", 8)),
            listOf(a[1], a[4], a[5]),
        )
        // A folder outside any repository gives NoRepository, not an empty file list.
        assertEquals(FolderChanges.NoRepository, changes(temp.newFolder("plain")))
    }
}
