/*
 * Drives DemoCore through connect(), the same path the app uses, with the core client, Viewer and
 * TerminalLink on top, and checks what the scripted demo answers. The demo is built with a
 * one-minute pace and a fixed clock, so each test sees the opening state plus only the first
 * scripted step. Several tests stream output on Dispatchers.IO into a MutableStateFlow and wait
 * with first { … } for the text they expect, then cancel the stream. JUnit builds a new test
 * instance for each test, so each test gets its own demo, closed after it.
 */
package com.elvivia.android.demo

import com.elvivia.android.chat.FolderFiles
import com.elvivia.android.core.Core
import com.elvivia.android.core.Event
import com.elvivia.android.core.LABEL_TAB
import com.elvivia.android.core.LABEL_TRANSCRIPT
import com.elvivia.android.core.RunParams
import com.elvivia.android.core.Viewer
import com.elvivia.android.core.wire
import com.elvivia.android.terminal.TerminalLink
import com.termux.terminal.TerminalSessionClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.Timeout

/** The demo core, reached the way the app reaches it: DemoCore.connect() and the core/ client on top. */
class DemoCoreTest {
    @get:Rule val timeout: Timeout = Timeout.seconds(30)

    // A minute a beat keeps the scripted steps after the first from playing during a test.
    private val demo = DemoCore(pace = 60_000L, now = { 1_700_000_000_000L })

    @After fun close() = demo.close()

    @Test
    fun connectGreetsAsACore() = runBlocking<Unit> {
        val core = demo.connect()
        assertEquals("demo", core.hello.core.id)
        assertTrue(core.hello.framed)
        // The layout holds exactly one space, in the demo's api folder, and look() has nothing to
        // show.
        assertEquals("/home/demo/api", core.layout()!!.spaces.single().folder)
        assertNull(core.look())
    }

    @Test
    fun subscribeGivesTheOpeningTerminalsAndPushesAStatus() = runBlocking<Unit> {
        val subscription = demo.connect().subscribe()
        // The order is the demo's own listing order, not sorted by address.
        assertEquals(listOf("demo1", "demo3", "demo2", "demo4", "demo5"), subscription.terminals.map { it.address })
        // With the pace at a minute, this first event is the one scripted step that plays: demo4's
        // status turning done.
        val event = subscription.events.first() as Event.Change
        assertEquals("status" to "demo4", event.type to event.terminal)
        assertEquals("done", event.data!!.jsonObject["status"]!!.jsonObject["state"]!!.jsonPrimitive.content)
    }

    @Test
    fun runOpensANewShell() = runBlocking<Unit> {
        val core = demo.connect()
        // The event flow is taken before run, so the created event for the new shell is not
        // missed.
        val events = core.subscribe().events
        val shell = core.run(RunParams(cwd = "/home/demo/api", labels = mapOf(LABEL_TAB to "t1")))
        // Addresses continue after the five opening terminals.
        assertEquals("demo6", shell.address)
        assertEquals("t1", shell.labels[LABEL_TAB])
        // A fresh shell's screen ends at its prompt in the requested folder.
        assertTrue(core.read(shell.address).endsWith("api % "))
        // first skips any other events, such as the status push, until a created one arrives.
        assertEquals("demo6", events.first { (it as Event.Change).type == "created" }.let { (it as Event.Change).terminal })
    }

    @Test
    fun attachStreamsTheScreenAndTypedLinesReachTheAgent() = runBlocking<Unit> {
        val core = demo.connect()
        val viewer = Viewer(core, "demo4", history = 10)
        viewer.resize(80, 24, 10, 20)
        val shown = MutableStateFlow("")
        // Runs until cancelled, appending each chunk of output to shown.
        val running = launch(Dispatchers.IO) { viewer.run { bytes -> shown.update { it + bytes.decodeToString() } } }
        // The agent turns on SGR mouse reports and paints its transcript.
        shown.first { "\u001b[?1006h" in it && "Wrapped rows now join" in it }
        // Enter, sent as a carriage return, submits the typed line to the agent.
        viewer.write("hi\r".toByteArray())
        shown.first { FIXED_ANSWER in it }
        assertTrue("❯ hi" in core.read("demo4"))
        // run does not end on its own, so the test stops it.
        running.cancel()
    }

    @Test
    fun aTypedCommandShowsOnceAndALongOneWrapsWhole() = runBlocking<Unit> {
        val core = demo.connect()
        val screen = MutableStateFlow("")
        // On each change the callback reads the whole emulator screen as text, from column 0 of
        // row 0 to the last row.
        val link = TerminalLink(core.run(RunParams(cwd = "/home/demo/api")).address, TerminalSessionClient { session ->
            session.emulator.let { screen.value = it.screen.getSelectedText(0, 0, it.mColumns, it.mRows - 1) }
        }) {}
        // 40 columns, narrow enough for the long command below to wrap.
        link.updateSize(40, 24, 1, 1)
        val running = launch(Dispatchers.IO) { link.run(MutableStateFlow(core)) }
        screen.first { it.endsWith("api %") }
        link.write("git log".toByteArray())
        // The typed text appears once after the prompt, not echoed twice.
        screen.first { it.endsWith("api % git log") }
        link.write("\r".toByteArray())
        // After Enter, the screen below the command holds the answer and a new prompt and nothing
        // more.
        assertEquals("$FIXED_ANSWER\napi %", screen.first { FIXED_ANSWER in it }.substringAfter("api % git log\n"))
        // A line longer than the 40 columns, typed key by key, shows once, wrapped, before and after Enter.
        val long = "curl https://example.org/a/very/long/path/that/wraps/past/the/edge"
        long.forEach { link.write(byteArrayOf(it.code.toByte())) }
        // The expected text has no line break, so the wrapped rows of the long line must read back
        // as one line.
        assertEquals("api % $long", screen.first { it.endsWith(long) }.substringAfter("$FIXED_ANSWER\n"))
        link.write("\r".toByteArray())
        assertEquals("api % $long\n$FIXED_ANSWER\napi %", screen.first { it.endsWith("api %") }.substringAfter("$FIXED_ANSWER\n"))
        running.cancel()
    }

    @Test
    fun keysAnswerTheQuestionAndSendIsAnswered() = runBlocking<Unit> {
        val core = demo.connect()
        // demo1 opens on a question; esc declines it, and "No changes" replaces it.
        assertTrue("Do you want" in core.read("demo1"))
        core.keys("demo1", listOf("esc"))
        val declined = core.read("demo1")
        assertTrue("No changes" in declined)
        assertFalse("Do you want" in declined)
        // A message sent after declining gets the demo's fixed answer.
        core.send("demo1", "why")
        assertTrue(FIXED_ANSWER in core.read("demo1"))
    }

    @Test
    fun execAnswersHomeFolderFilesAndTranscriptReads() = runBlocking<Unit> {
        val core = demo.connect()
        // On the demo, the shell's $HOME is /home/demo.
        assertEquals("/home/demo", core.exec(listOf("sh", "-c", "printf %s \"\$HOME\""), "/").output.decodeToString())
        val files = FolderFiles.parse(core.exec(listOf("sh", "-c", FolderFiles.command), "/home/demo/api").output)
        // FolderFiles' own listing command, run in the api folder, yields six entries.
        assertEquals(6, files.size)

        val path = core.get("demo1").labels.getValue(LABEL_TRANSCRIPT)
        // Passes 262,144 (256 * 1024) and 0 as the two numbers. The answer starts with a "0\n"
        // line, followed by the records, one JSON object a line.
        val end = read(core, "s=\$(wc -c < \"\$1\")", path, 256 * 1024, 0).decodeToString()
        assertTrue(end.startsWith("0\n"))
        val first = wire.parseToJsonElement(end.lines()[1]).jsonObject
        assertEquals("user", first["type"]!!.jsonPrimitive.content)
        // A range read: five bytes from the record's third, which follows the two-byte "0\n" head above.
        assertEquals(end.substring(4, 9), read(core, "tail -c +\"\$2\"", path, 3, 5).decodeToString())
        // git diff on the transcript path is answered with exit code 1, which exec returns rather
        // than throwing.
        assertEquals(1, core.exec(listOf("sh", "-c", "git diff", "sh", path), "/").code)
    }

    /** A record read as the transcript tail makes it: sh -c script sh path, then two numbers. */
    private suspend fun read(core: Core, script: String, path: String, a: Int, b: Int) =
        core.exec(listOf("sh", "-c", script, "sh", path, "$a", "$b"), "/").output
}
