/*
 * Plays a scripted core in memory. connect() gives each client a pair of pipes and starts a daemon
 * thread that skips the client's hello line, sends a greeting line and then reads frames. Each
 * frame is handed to the single `work` executor, which also runs every scheduled story beat, so
 * the terminals, `seq`, `begun` and `nextShell` are only touched there, while the `clients` list
 * has its own lock. Channel 0 carries JSON-RPC calls. Higher channels are terminal streams opened
 * by attach, and their input goes through the terminal's program. Output fans out through show()
 * to every stream on that address, and events go to each client's subscription channel.
 */
package com.elvivia.android.demo

import com.elvivia.android.changes.diffCommand
import com.elvivia.android.chat.FolderFiles
import com.elvivia.android.chat.FolderSkills
import com.elvivia.android.core.Connection
import com.elvivia.android.core.Core
import com.elvivia.android.core.Frame
import com.elvivia.android.core.Kind
import com.elvivia.android.core.LAYOUT_DOC
import com.elvivia.android.core.RunParams
import com.elvivia.android.core.Status
import com.elvivia.android.core.Terminal
import com.elvivia.android.core.wire

import java.io.DataInputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * An in-memory core that plays a scripted demo.
 *
 * It answers the same calls and speaks the same framing as a real core, so the console
 * runs against it unchanged.
 */
class DemoCore(
    private val pace: Long = PACE_MS,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    companion object {
        /** The story beat, in milliseconds. */
        private const val PACE_MS = 2500L

        /** Beats after the first subscription before the migration moves on. */
        private const val MIGRATION_BEATS = 8L

        /** Arguments of an exec that reads a range of a record. */
        private const val RECORD_RANGE_ARGS = 7

        /**
         * Answer to FolderFiles.command, written with each name followed by a NUL byte.
         */
        private val FOLDER_NAMES = listOf(
            "Sources/Inbox.swift",
            "Sources/Agents.swift",
            "main.go",
            "migrate.go",
            "orders.go",
            "README.md",
        )

        /** The key name that clears the typed line. */
        private const val CLEAR_LINE = "ctrl+u"

        /** Whether an address belongs to the demo. */
        fun owns(address: String): Boolean =
            address.startsWith(ADDRESS_PREFIX)
    }

    // One daemon thread, so it never keeps the process alive and never runs two frames or beats at
    // once; the maps and counters below rely on that ordering instead of locks.
    private val work: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "demo core").apply { isDaemon = true }
    }
    private val script = Script(now())
    // A linked map keeps the samples' order, which is the order subscribe reports terminals in;
    // entries are added by run() but never removed.
    private val terms = linkedMapOf<String, Term>().apply {
        script.samples.forEach { put(it.terminal.address, Term(it)) }
    }
    private val clients = mutableListOf<Client>()
    private var seq = 0L
    // Numbering for shells made by terminal.run starts after the sample count: with three samples
    // the first new shell is ADDRESS_PREFIX plus 4.
    private var nextShell = script.samples.size + 1
    // Shared by all clients, so the story starts once, on the first subscription from any of them.
    private var begun = false

    /** Connect over a pair of in-memory pipes, one for each direction. */
    suspend fun connect(): Core {
        // toClient carries core-to-client bytes, fromClient carries client-to-core bytes.
        val client = Client(toClient = MemoryPipe(), fromClient = MemoryPipe())
        synchronized(clients) { clients += client }
        // serve blocks on reads, so it gets its own thread; runCatching swallows the exception
        // raised once the pipes close.
        thread(isDaemon = true, name = "demo core connection") {
            runCatching { serve(client) }
        }
        // The returned Core reads what the demo writes and writes what serve reads.
        return Core(Connection.open(client.toClient.input, client.fromClient.output))
    }

    /** Stop the scheduled work and close every client's pipes. */
    fun close() {
        // shutdownNow also drops beats still waiting to play.
        work.shutdownNow()
        // Copies the list under the lock, then closes the pipe ends the demo holds outside it.
        synchronized(clients) { clients.toList() }.forEach { client ->
            client.toClient.output.close()
            client.fromClient.input.close()
        }
    }

    // -- connection ------------------------------------------------------------

    private class Client(
        val toClient: MemoryPipe,
        val fromClient: MemoryPipe,
    ) {
        val out: OutputStream = toClient.output
        /**
         * Channel number to terminal address; several channels may name the same address, and show
         * writes to each.
         */
        val streams = mutableMapOf<Long, String>()
        /**
         * The subscription channel, null until events.subscribe; only events arrive here.
         */
        var events: Long? = null
        /**
         * One counter for subscriptions and attaches, so channel numbers per client are unique and
         * start at 1, leaving 0 for calls.
         */
        var channels = 0L
    }

    // `terminal` is replaced when status() changes it; program, record and answers stay as the
    // sample gave them.
    private class Term(sample: Sample) {
        var terminal = sample.terminal
        val program = sample.program
        val record = sample.record
        val answers = sample.answers
    }

    private fun serve(client: Client) {
        // Skip the client's hello line, then greet it as a core would.
        val input = DataInputStream(client.fromClient.input)
        // Reads byte by byte up to the newline; a -1 means the client went away before finishing
        // its hello.
        do {
            val byte = input.read()
            if (byte < 0) {
                // Dropped as the finally below drops a client whose stream ends later.
                synchronized(clients) { clients -= client }
                client.toClient.output.close()
                return
            }
        } while (byte != '\n'.code)

        // The greeting is a plain JSON line with id 0 and framed true; everything after it is
        // frames.
        client.out.write(
            buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", 0)
                putJsonObject("result") {
                    put("generation", Connection.GENERATION)
                    put("version", "demo")
                    putJsonObject("core") {
                        put("id", "demo")
                        put("name", "Demo")
                    }
                    put("framed", true)
                }
            }.toString().toByteArray(Charsets.UTF_8) + '\n'.code.toByte(),
        )

        try {
            while (true) {
                // A null frame is skipped; the loop only ends by an exception, and the finally
                // then drops the client.
                val frame = Frame.read(input) ?: continue
                // Frames are handled on the work thread in the order read; a failing frame is
                // swallowed and does not stop later ones.
                work.execute { runCatching { take(client, frame) } }
            }
        } finally {
            synchronized(clients) { clients -= client }
            client.toClient.output.close()
        }
    }

    // -- the protocol -----------------------------------------------------------

    private fun take(client: Client, frame: Frame) {
        // Only Data frames on channel 0 are calls; other kinds there are ignored.
        if (frame.channel == 0L) {
            if (frame.kind == Kind.Data) {
                call(client, wire.parseToJsonElement(frame.payload.decodeToString()).jsonObject)
            }
            return
        }
        // Frames on channels never attached, or already closed, are dropped.
        val address = client.streams[frame.channel] ?: return
        val term = terms.getValue(address)
        when (frame.kind) {
            Kind.Data -> heard(term, frame.payload.decodeToString())
            Kind.Resize -> {
                // The resize payload is two little-endian 16-bit values, read in order as columns
                // then rows.
                val b = ByteBuffer.wrap(frame.payload).order(ByteOrder.LITTLE_ENDIAN)
                show(term, term.program.size(b.short.toInt(), b.short.toInt()))
            }
            Kind.Close -> client.streams.remove(frame.channel)
            else -> {}
        }
    }

    private fun call(client: Client, call: JsonObject) {
        val id = call.getValue("id").jsonPrimitive.int
        // A call without params is treated as having empty ones.
        val params = call["params"] as? JsonObject ?: JsonObject(emptyMap())
        // Any exception in a handler, such as a missing key or bad RunParams, becomes an error
        // reply instead of breaking the connection.
        try {
            answerCall(client, id, call["method"]?.jsonPrimitive?.content, params)
        } catch (_: Exception) {
            // Asking the demo for something the demo does not have: refuse, don't break.
            outside(client, id)
        }
    }

    private fun answerCall(client: Client, id: Int, method: String?, params: JsonObject) {
        // The calls that do not name a terminal come first; everything else does.
        when (method) {
            "server.status" -> reply(client, id, buildJsonObject { })
            "events.subscribe" -> subscribe(client, id)
            "terminal.run" -> run(client, id, wire.decodeFromJsonElement<RunParams>(params))
            "machine.exec" -> {
                val argv = params.getValue("argv").jsonArray.map { it.jsonPrimitive.content }
                reply(client, id, exec(argv))
            }
            "doc.get" -> reply(client, id, buildJsonObject {
                val name = params["name"]?.jsonPrimitive?.content
                put(
                    "value",
                    if (name == LAYOUT_DOC) wire.parseToJsonElement(script.layout) else JsonNull,
                )
                put("version", 1)
            })
            else -> {
                // Every other method must name a known terminal; an unknown or absent address gets
                // the error reply.
                val address = params["terminal"]?.jsonPrimitive?.content
                val term = address?.let(terms::get)
                if (term == null) outside(client, id) else answerOnTerminal(client, id, method, term, params)
            }
        }
    }

    /** The calls that act on one terminal. */
    private fun answerOnTerminal(client: Client, id: Int, method: String?, term: Term, params: JsonObject) {
        when (method) {
            "terminal.attach" -> attach(client, id, term, params)
            "terminal.send" -> {
                message(term, params.getValue("text").jsonPrimitive.content)
                reply(client, id, buildJsonObject { })
            }
            "terminal.keys" -> {
                params.getValue("keys").jsonArray.forEach { press(term, it.jsonPrimitive.content) }
                reply(client, id, buildJsonObject { })
            }
            "terminal.read" -> reply(client, id, buildJsonObject {
                put("text", term.program.text())
            })
            "terminal.get" -> reply(
                client,
                id,
                wire.encodeToJsonElement(Terminal.serializer(), reported(term)),
            )
            else -> outside(client, id)
        }
    }

    /** Open the event channel and report every terminal on it. */
    private fun subscribe(client: Client, id: Int) {
        // A second subscribe takes a new channel and replaces `events`, so the earlier channel
        // stops receiving events.
        val channel = ++client.channels
        client.events = channel
        reply(client, id, buildJsonObject {
            // The current seq lets the client tell which later events follow this snapshot.
            put("seq", seq)
            put("channel", channel)
            put("terminals", wire.encodeToJsonElement(terms.values.map { it.terminal }))
        })
        if (!begun) {
            begun = true
            // The finished terminal gets its status at once; with the default pace the migration
            // step plays 2500 × 8 = 20000 ms later.
            status(terms.getValue(ADDRESS_DONE), script.finished)
            // The migration moves on a few beats after the first subscription.
            work.schedule(
                Runnable { runCatching { beat(terms.getValue(ADDRESS_WORKING), script.migrated) } },
                pace * MIGRATION_BEATS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    private fun attach(client: Client, id: Int, term: Term, params: JsonObject) {
        val channel = ++client.channels
        client.streams[channel] = term.terminal.address
        // Observers leave the program's size alone; only a non-observing attach applies cols and
        // rows.
        if (params["observe"]?.jsonPrimitive?.content != "true") {
            term.program.size(
                params.getValue("cols").jsonPrimitive.int,
                params.getValue("rows").jsonPrimitive.int,
            )
        }
        reply(client, id, buildJsonObject {
            put("channel", channel)
            put("terminal", wire.encodeToJsonElement(reported(term)))
        })
        // The opening text is written after the reply, so the client already knows the channel
        // when data arrives.
        val opening = if (params["resumed"]?.jsonPrimitive?.content == "true") {
            term.program.resuming()
        } else {
            term.program.opening()
        }
        write(client, channel, Kind.Data, opening.toByteArray(Charsets.UTF_8))
    }

    private fun run(client: Client, id: Int, params: RunParams) {
        // New shells take the next number, and the folder is DEMO_FOLDER when no cwd is given.
        val sample = script.shell("$ADDRESS_PREFIX${nextShell++}", params.cwd ?: DEMO_FOLDER, params.labels ?: emptyMap())
        val term = Term(sample)
        terms[sample.terminal.address] = term
        reply(client, id, wire.encodeToJsonElement(Terminal.serializer(), term.terminal))
        // Subscribers learn of the new terminal through a created event carrying its full
        // description.
        event("created", term.terminal.address, wire.encodeToJsonElement(Terminal.serializer(), term.terminal))
    }

    private fun heard(term: Term, bytes: String) {
        val program = term.program
        // Each heard item is handled in turn; `continue` skips the repaint at the end of the agent
        // branch, which only wheel, to-end, click and typing without a prompt reach.
        for (heard in program.hear(bytes)) when (program) {
            is AgentProgram -> {
                program.quiet()
                when (heard) {
                    is Heard.Message -> {
                        message(term, heard.text)
                        continue
                    }
                    is Heard.Key -> {
                        press(term, heard.name)
                        continue
                    }
                    Heard.Typed -> if (program.asking != null) {
                        // While a prompt is open, what was typed answers it as a key.
                        val typed = program.keys.typed
                        program.keys.clear()
                        press(term, typed)
                        continue
                    }
                    is Heard.Wheel -> program.scroll(heard.lines)
                    Heard.ToEnd -> program.toEnd()
                    is Heard.Click -> if (program.jumpAt(heard.row)) program.toEnd()
                    Heard.Outside -> {
                        show(
                            term,
                            program.saying(OUTSIDE_NOTE),
                        )
                        continue
                    }
                }
                show(term, program.paint())
            }
            is ShellProgram -> when (heard) {
                is Heard.Message -> message(term, heard.text)
                is Heard.Key -> press(term, heard.name)
                // On a shell, plain typing just redraws the line; anything else unhandled gets the
                // note.
                Heard.Typed -> show(term, program.redraw())
                else -> show(term, program.saying(OUTSIDE_NOTE))
            }
        }
    }

    /** A key pressed at a terminal: it answers an open prompt, if there is one. */
    private fun press(term: Term, key: String) {
        val program = term.program

        if (key == CLEAR_LINE) {
            program.keys.clear()
            show(term, program.redraw())
            return
        }

        // Answers count only while an agent has a prompt open; otherwise every key below maps to
        // null.
        val answers = term.answers.takeIf { (program as? AgentProgram)?.asking != null }
        val chosen = when (key) {
            "enter", "1" -> answers?.yes
            "2" -> answers?.always
            "3", "esc" -> answers?.no
            else -> null
        }
        // With no choice, enter is silent and any other key shows the note; for example "esc" at
        // an open prompt plays answers.no.
        if (chosen != null) {
            play(term, chosen)
        } else if (key != "enter") {
            show(term, program.saying(OUTSIDE_NOTE))
        }
    }

    /** A typed message gets the demo's stock reply. */
    private fun message(term: Term, text: String) {
        // Only terminals with a record log the exchange, stamped with the current time.
        term.record?.let {
            it.at(now())
            it.user(text)
            it.said(FIXED_ANSWER)
        }
        show(
            term,
            term.program.told(text, FIXED_ANSWER),
        )
    }

    /** Play the steps one beat apart, the first at once. */
    private fun play(term: Term, steps: List<Step>) {
        // With the default pace, three steps play at 0, 2500 and 5000 ms.
        steps.forEachIndexed { i, step ->
            if (i == 0) beat(term, step)
            else work.schedule(Runnable { runCatching { beat(term, step) } }, pace * i, TimeUnit.MILLISECONDS)
        }
    }

    private fun beat(term: Term, step: Step) {
        // The record gets the time before the step writes to it, as in message().
        term.record?.let { it.at(now()); step.record(it) }
        // Beats only come from answers and the migration, which drive agent programs.
        val agent = term.program as AgentProgram
        agent.goOn(step.lines, step.working)
        step.status?.let { status(term, it) }
        show(term, agent.paint())
    }

    // -- reporting to the subscription ------------------------------------------

    /** Set a terminal's status and report it to every open subscription. */
    private fun status(term: Term, status: Status) {
        // statusMs is set to now and reported stays true, matching the event sent below.
        term.terminal = term.terminal.copy(status = status, statusMs = now(), reported = true)
        event(
            "status",
            term.terminal.address,
            buildJsonObject {
                put("status", wire.encodeToJsonElement(status))
                put("reported", true)
            },
        )
    }

    private fun event(type: String, address: String, data: JsonElement) {
        val frame = buildJsonObject {
            put("method", "event")
            putJsonObject("params") {
                // One increment per event, shared across clients, so every subscriber sees the
                // same seq for it.
                put("seq", ++seq)
                put("type", type)
                put("terminal", address)
                put("data", data)
            }
        }.toString().toByteArray(Charsets.UTF_8) + '\n'.code.toByte()
        synchronized(clients) { clients.toList() }.forEach { client ->
            client.events?.let { write(client, it, Kind.Data, frame) }
        }
    }

    // -- reporting to whatever is watching the screen ----------------------------

    private fun show(term: Term, bytes: String) {
        // An empty string writes nothing.
        if (bytes.isEmpty()) return
        synchronized(clients) { clients.toList() }.forEach { client ->
            client.streams
                .filterValues { it == term.terminal.address }
                .keys
                .forEach { write(client, it, Kind.Data, bytes.toByteArray(Charsets.UTF_8)) }
        }
    }

    /** The terminal as reported, with the program's current size. */
    private fun reported(term: Term): Terminal =
        term.terminal.copy(cols = term.program.cols, rows = term.program.rows)

    // -- the calls that are not about a screen -----------------------------------

    private fun exec(argv: List<String>): JsonElement {
        // argv[2] is matched as the script and argv[4] as a record path; the order of cases
        // matters, since only the last three need a record.
        val script = argv.getOrNull(2).orEmpty()
        val record = terms.values.mapNotNull { it.record }.find { it.path == argv.getOrNull(4) }
        return when {
            argv == diffCommand ->
                ran(1, errors = OUTSIDE_NOTE)
            script.contains("\$HOME") -> ran(0, DEMO_HOME.toByteArray())
            script == FolderFiles.command ->
                ran(0, FOLDER_NAMES.joinToString("") { "$it\u0000" }.toByteArray())
            script == FolderSkills.command -> ran(0)
            record == null -> ran(1, errors = OUTSIDE_NOTE)
            script.contains("wc -c <") -> {
                val size = record.bytes.size
                // For a tail read argv[5] is the byte count: with 100 bytes and 30 asked, from is
                // 70 and the output is "70\n" then bytes 70 to 99; asking for more than the size
                // clamps from to 0.
                val from = (size - argv[5].toInt()).coerceAtLeast(0)
                ran(0, ("$from\n").toByteArray() + record.bytes.copyOfRange(from, size))
            }
            // A range read takes argv[5] as a 1-based start and argv[6] as a count: 3 and 4 give
            // bytes at indexes 2 to 5.
            argv.size == RECORD_RANGE_ARGS ->
                ran(0, record.bytes.drop(argv[5].toInt() - 1).take(argv[6].toInt()).toByteArray())
            else -> ran(1, errors = OUTSIDE_NOTE)
        }
    }

    // Output and errors are Base64-encoded, as the exec reply carries them, and never marked
    // truncated.
    private fun ran(code: Int, output: ByteArray = ByteArray(0), errors: String = "") =
        buildJsonObject {
            put("code", code)
            put("stdout", Base64.getEncoder().encodeToString(output))
            put("stderr", Base64.getEncoder().encodeToString(errors.toByteArray()))
            put("truncated", false)
        }

    // The refusal is a JSON-RPC error with code -1, the note, and data kind "demo" to mark it as
    // the demo's.
    private fun outside(client: Client, id: Int) {
        answer(client, buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            putJsonObject("error") {
                put("code", -1)
                put("message", OUTSIDE_NOTE)
                putJsonObject("data") { put("kind", "demo") }
            }
        })
    }

    private fun reply(client: Client, id: Int, result: JsonElement) {
        answer(client, buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("result", result)
        })
    }

    // Every call reply goes on channel 0 as a Data frame.
    private fun answer(client: Client, reply: JsonObject) {
        write(client, 0L, Kind.Data, reply.toString().toByteArray(Charsets.UTF_8))
    }

    // Writes happen on the work thread; the serve thread writes only the greeting, before any
    // frames.
    private fun write(client: Client, channel: Long, kind: Kind, payload: ByteArray) {
        Frame.write(client.out, Frame(channel, kind, payload))
    }
}
