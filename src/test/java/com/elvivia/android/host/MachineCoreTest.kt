/*
 * Runs the core client against StandInCore over two java.nio pipes, with real shells behind it.
 * connect starts the machine's serve loop on a daemon thread, reading one pipe and writing the
 * other, and opens a Connection over the opposite ends. Tests then run, attach, send keys, exec
 * and subscribe, and read terminal output through Stream.until.
 */
package com.elvivia.android.host

import com.elvivia.android.core.AttachParams
import com.elvivia.android.core.Connection
import com.elvivia.android.core.Core
import com.elvivia.android.core.Event
import com.elvivia.android.core.RunParams
import com.elvivia.android.core.Stream
import java.nio.channels.Channels
import java.nio.channels.Pipe
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.rules.Timeout

/** core/'s Core against the stand-in machine core over pipes: real shells and real commands. */
class MachineCoreTest {
    @get:Rule val timeout: Timeout = Timeout.seconds(60)
    @get:Rule val folder = TemporaryFolder()

    private val machine = StandInCore()

    @After fun stop() = machine.close()

    private suspend fun connect(): Core {
        // up carries the client's writes to the machine; down carries the machine's writes to the
        // client.
        val up = Pipe.open()
        val down = Pipe.open()
        // serve blocks for the life of the connection, so it gets its own thread, a daemon so it
        // cannot keep the JVM alive.
        thread(isDaemon = true) { machine.serve(Channels.newInputStream(up.source()), Channels.newOutputStream(down.sink())) }
        return Core(Connection.open(Channels.newInputStream(down.source()), Channels.newOutputStream(up.sink())))
    }

    /** Reads the stream until its output holds [text]. */
    private suspend fun Stream.until(text: String) {
        // Output is accumulated because the text may be split across reads.
        val seen = StringBuilder()
        // Any read that is not Data, such as the stream ending, fails the test with what was read.
        while (text !in seen) when (val read = read()) {
            is Stream.Read.Data -> seen.append(read.bytes.decodeToString())
            else -> fail("the stream ended before \"$text\": $read")
        }
    }

    @Test
    fun aRunTerminalIsAShellThatAttachShowsAndTypingReaches() = runBlocking {
        val core = connect()
        // The canonical path, which the pwd output in the expected text is compared against.
        val here = folder.root.canonicalPath
        val terminal = core.run(RunParams(cwd = here))
        val (stream, attached) = core.attach(AttachParams(terminal.address, 100, 30))
        assertEquals(100 to 30, attached.cols to attached.rows)
        // stty size prints rows then columns, so the attached 100 x 30 shows as "30 100"; $((6 *
        // 7)) gives 42.
        core.send(terminal.address, "echo \$((6 * 7)) \$(pwd) \$(stty size)")
        core.keys(terminal.address, listOf("enter"))
        stream.until("42 $here 30 100")
        // The assertion's message is the terminal's current text.
        assertTrue(core.read(terminal.address), core.read(terminal.address).contains("42 $here 30 100"))
    }

    @Test
    fun execRunsTheCommandInItsFolder() = runBlocking {
        val here = folder.root.canonicalPath
        // exit 3 after writing to both streams checks that the code, stdout and stderr come back
        // separately.
        val ran = connect().exec(listOf("sh", "-c", "pwd; echo oops >&2; exit 3"), here)
        assertEquals(3, ran.code)
        assertEquals("$here\n", ran.output.decodeToString())
        assertEquals("oops\n", ran.errors.decodeToString())
    }

    @Test
    fun aSubscriptionHearsATerminalComeAndGo() = runBlocking {
        val core = connect()
        // Subscribed before run, so the terminal's created event is heard.
        val subscription = core.subscribe()
        val terminal = core.run(RunParams())
        // The shell's exit is what removes the terminal.
        core.send(terminal.address, "exit 4\r")
        val heard = subscription.events.take(2).toList().map { (it as Event.Change).type to it.terminal }
        assertEquals(listOf("created" to terminal.address, "removed" to terminal.address), heard)
    }
}
