/*
 * Runs the shell commands behind FolderFiles and FolderSkills through sh in temporary folders and
 * checks what their parse functions make of the output. It also checks how Suggest finds the word
 * being typed, ranks file matches, and puts a chosen file in place of the word.
 */
package com.elvivia.android.chat

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class FolderTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * The script runs with "sh" as $0 and args as $1 onward. HOME points at the temporary root, so
     * home skills are read from there, and only standard output is returned.
     */
    private fun sh(folder: File, script: String, vararg args: String): ByteArray {
        val p = ProcessBuilder(listOf("sh", "-c", script, "sh") + args).directory(folder).redirectErrorStream(false)
        p.environment()["HOME"] = temp.root.path
        val process = p.start()
        val out = process.inputStream.readBytes()
        process.waitFor()
        return out
    }

    private fun write(folder: File, path: String, text: String = "x\n") =
        File(folder, path).apply { parentFile.mkdirs(); writeText(text) }

    @Test fun filesOfAGitRepoAndOfAPlainFolder() {
        val repo = temp.newFolder("repo")
        sh(repo, "git init -q .")
        write(repo, ".gitignore", "*.log\n")
        write(repo, "src/Main.kt")
        write(repo, "debug.log")
        // Inside a git repository, .gitignore's own rules hide debug.log, while untracked files
        // are still listed.
        assertEquals(listOf(".gitignore", "src/Main.kt"), FolderFiles.parse(sh(repo, FolderFiles.command)))

        val plain = temp.newFolder("plain")
        write(plain, "b.txt")
        write(plain, "a/c.txt")
        write(plain, ".hidden/d.txt")
        write(plain, "node_modules/e.js")
        write(plain, ".DS_Store")
        // In a plain folder, hidden folders, node_modules and .DS_Store are left out, and the
        // paths come back sorted.
        assertEquals(listOf("a/c.txt", "b.txt"), FolderFiles.parse(sh(plain, FolderFiles.command)))
    }

    @Test fun skillsOfTheFolderBeforeTheHomeOnes() {
        val folder = temp.newFolder("work")
        // A folded ">" description spread over two lines. The second skill file below adds a byte
        // order mark, CRLF line ends and a quoted value.
        write(folder, ".claude/skills/review/SKILL.md",
            "---\nname: review\ndescription: >\n  Reviews the\n  change.\n---\n# Review\n")
        write(folder, ".claude/skills/plain/SKILL.md", "\uFEFF---\r\ndescription: \"Quoted one\"\r\n---\r\n")
        write(temp.root, ".claude/skills/review/SKILL.md", "---\ndescription: the home one\n---\n")
        write(temp.root, ".claude/skills/none/SKILL.md", "no frontmatter\n")
        val skills = FolderSkills.parse(sh(folder, FolderSkills.command, folder.path).decodeToString())
        // The folder's review replaces the home one of the same name. A skill without frontmatter
        // still appears, with an empty description, after the folder's skills.
        assertEquals(
            listOf(Skill("plain", "Quoted one"), Skill("review", "Reviews the change."), Skill("none", "")),
            skills,
        )
    }

    @Test fun suggestionsRankWordStartsFirstAndTakeTheWord() {
        // With the cursor at 7, the end of "see @ma", the word is a file query for "ma".
        val word = Suggest.word("see @ma", 7)!!
        assertEquals(Suggest.Kind.Files to "ma", word.kind to word.query)
        val rows = Suggest.files(word.query, listOf("src/Domain.kt", "lib/x.kt", "src/Main.kt"))
        // Main.kt matches at the start of a word, so it ranks before Domain.kt, where "ma" sits
        // inside a word; lib/x.kt does not match at all.
        assertEquals(listOf("src/Main.kt", "src/Domain.kt"), rows.map { it.title })
        // "@ma" becomes "@src/Main.kt " with a trailing space. The cursor lands at 17, the length
        // of "see " (4) plus "@" (1) plus "src/Main.kt" (11) plus the space (1).
        assertEquals(Suggest.Taken("see @src/Main.kt ", 17), Suggest.take(rows[0].takes, word.at, "see @ma"))
        assertEquals(Suggest.Kind.Skills, Suggest.word("/rev", 4)?.kind)
        // A slash counts as a skill query only at the start of the text.
        assertEquals(null, Suggest.word("a /rev", 6))
    }
}
