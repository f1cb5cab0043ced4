package com.elvivia.android.ui

import android.content.ClipboardManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.elvivia.android.core.Connection
import com.elvivia.android.core.Core
import com.elvivia.android.core.RunParams
import com.elvivia.android.host.StandInMachine
import com.termux.view.TerminalView
import java.io.File
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The SSH jobs through MainActivity on the stand-in machine, started on a free port of this
// computer: real shells, real git. One class per job (the process lifecycle owner starts once).

/** Adds [machine] on the machine list, the phone's key line copied into its [keys], and confirms its host key. */
private fun Host.addMachine(machine: StandInMachine, keys: Path) {
    waitForText("ssh-ed25519", substring = true)
    onNodeWithText("Copy line").performClick()
    val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
    Files.writeString(keys, "$clip\n")
    onNodeWithText("Address").performScrollTo().performTextInput("${machine.host}:${machine.port}")
    onNodeWithText("SSH user (can vary per machine)").performScrollTo().performTextInput("me")
    onNodeWithText("Continue").performScrollTo().performClick()
    waitForText("SHA256:", substring = true)
    onNodeWithText("Add").performScrollTo().performClick()
}

/** Taps the first cell of the last [word] on [view]'s screen. */
private fun Host.tap(view: TerminalView, word: String) = runOnUiThread {
    val e = view.mEmulator!!
    val row = (0 until e.mRows).last { word in e.screen.getSelectedText(0, it, e.mColumns, it) }
    val column = e.screen.getSelectedText(0, row, e.mColumns, row).indexOf(word)
    val y = (row + 0.5f) * view.mRenderer.fontLineSpacing
    val x = (0 until view.width).first { view.cellAt(it.toFloat(), y)[0] == column } + 1f
    val start = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        MotionEvent.obtain(start, start + 10, action, x, y, 0).also { view.onTouchEvent(it); it.recycle() }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MachineJobsTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules
    @get:Rule val folder = TemporaryFolder()

    private fun git(repo: File, vararg args: String) =
        check(ProcessBuilder(listOf("git", "-C", repo.path, "-c", "user.name=Test", "-c", "user.email=test@example.org") + args).start().waitFor() == 0)

    @Test fun itsTerminalsShowANewOneRunsWhatIsTypedAndAFoldersChangesAndFilesOpen() = with(compose) {
        // A repository with a committed file, changed since.
        val repo = folder.newFolder("api").canonicalFile
        val notes = File(repo, "notes.md")
        notes.writeText("# Release notes\n\nfirst\n")
        git(repo, "init", "-q")
        git(repo, "add", "notes.md")
        git(repo, "commit", "-q", "-m", "notes")
        notes.appendText("second\n")

        val keys = folder.newFile("authorized_keys").toPath()
        StandInMachine(folder.root.toPath().resolve("host_key"), keys).use { machine ->
            // A terminal that another client of the machine's core already runs.
            val up = Pipe.open()
            val down = Pipe.open()
            thread(isDaemon = true) { machine.core.serve(Channels.newInputStream(up.source()), Channels.newOutputStream(down.sink())) }
            runBlocking {
                Core(Connection.open(Channels.newInputStream(down.source()), Channels.newOutputStream(up.sink())))
                    .run(RunParams(cwd = folder.newFolder("logs").canonicalPath))
            }

            addMachine(machine, keys)
            // Connected, its herd shows that terminal, by its folder.
            waitForText("logs")

            // A new terminal in the repository opens on its page, and runs what is typed.
            onNodeWithContentDescription("New terminal").performClick()
            onNodeWithText("Start where?").performTextInput(repo.path)
            onNodeWithText("Terminal tab name").performTextInput("notes")
            onNodeWithText("Start").performClick()
            // Its prompt shows, then what it runs.
            lateinit var shell: TerminalView
            waitUntil(20_000) { views(activity.window.decorView).firstOrNull { screenOf(it).isNotBlank() }?.also { shell = it } != null }
            val input = shell.onCreateInputConnection(EditorInfo())
            runOnUiThread { input.commitText("echo \$((6 * 7)) in \$(pwd)\n", 1) }
            terminalShowing("42 in ${repo.path}")

            // The folder's changes: git diff on the machine.
            onNodeWithContentDescription("More").performClick()
            onNodeWithText("Changes").performClick()
            waitForText("notes.md")
            waitForText("second")
            onNodeWithContentDescription("Close").performClick()

            // A file named in the terminal opens in a preview, read from the machine.
            runOnUiThread { input.commitText("ls\n", 1) }
            terminalShowing("notes.md")
            tap(shell, "notes.md")
            waitForText("Release notes")
            waitForText("first\nsecond")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChangedHostKeyTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules
    @get:Rule val folder = TemporaryFolder()

    @Test fun anotherHostKeyAtTheAddressStopsTheLinkUntilRetriedWithTheMachinesOwnBack() = with(compose) {
        val keys = folder.newFile("authorized_keys").toPath()
        val hostKey = folder.root.toPath().resolve("host_key")
        val port = StandInMachine(hostKey, keys).use { machine ->
            addMachine(machine, keys)
            waitForText("No terminals yet")
            machine.port
        }
        // Another machine answers at its address, with a host key of its own: the link stops there.
        StandInMachine(folder.newFolder("other").toPath().resolve("host_key"), keys, port).use {
            waitForText("The machine's host key changed: it is now ", substring = true)
        }
        // The machine is back with its pinned key, and Retry connects to it.
        StandInMachine(hostKey, keys, port).use {
            onNodeWithText("Retry").performClick()
            waitForText("No terminals yet")
        }
    }
}
