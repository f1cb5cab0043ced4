package com.elvivia.android.host

// Stand-in (host side, tests and hand runs only): the machine's core that `hc connect` reaches, which no
// registry serves. It speaks the hello and the framed JSON-RPC of core/ (written from core/'s calls and the
// demo core's answers): terminals are real shells on this machine, machine.exec runs real commands, and the
// documents are held in memory.

import com.elvivia.android.core.AttachParams
import com.elvivia.android.core.Connection
import com.elvivia.android.core.Frame
import com.elvivia.android.core.Kind
import com.elvivia.android.core.RunParams
import com.elvivia.android.core.Terminal
import com.elvivia.android.core.wire
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class StandInCore(
    private val name: String = "stand-in",
    /** The documents doc.get hands out (e.g. "elvivia", the layout, and "elvivia.look"). */
    val docs: MutableMap<String, JsonElement> = ConcurrentHashMap(),
) : Closeable {
    /** Guarded by itself. */
    private val terminals = LinkedHashMap<String, StandInTerminal>()
    private var made = 0

    /** The open event channels, each a client and its channel; guarded by events. */
    private val events = Any()
    private val subscribers = mutableListOf<Pair<Client, Long>>()
    private var seq = 0L

    private class Client(private val out: OutputStream) {
        private var channels = 0L
        val attached = ConcurrentHashMap<Long, Attachment>()

        fun channel() = synchronized(this) { ++channels }

        fun write(channel: Long, kind: Kind, payload: ByteArray = ByteArray(0)) =
            synchronized(out) { Frame.write(out, Frame(channel, kind, payload)) }

        fun close() = runCatching { out.close() }
    }

    /** A call refused with a JSON-RPC error. */
    private class Refused(val code: Int, message: String, val kind: String) : Exception(message)

    /** Serves one client until its input ends: the hello line, then frames. */
    fun serve(input: InputStream, output: OutputStream) {
        val input = DataInputStream(BufferedInputStream(input))
        val client = Client(output)
        try {
            val hello = ByteArrayOutputStream()
            while (true) {
                val byte = input.read()
                if (byte < 0) return
                if (byte == '\n'.code) break
                hello.write(byte)
            }
            val id = wire.parseToJsonElement(hello.toString(Charsets.UTF_8)).jsonObject["id"] ?: JsonNull
            // The greeting is the one newline-terminated line; everything after it travels as frames.
            output.write((reply(id, buildJsonObject {
                put("generation", Connection.GENERATION)
                put("version", "stand-in")
                putJsonObject("core") { put("id", name); put("name", name) }
                put("framed", true)
                put("methods", JsonArray(METHODS.map(::JsonPrimitive)))
            }).toString() + "\n").toByteArray())
            output.flush()
            while (true) take(client, Frame.read(input) ?: continue)
        } catch (_: IOException) {
            // The client went away.
        } finally {
            synchronized(events) { subscribers.removeAll { it.first === client } }
            client.attached.values.forEach { it.end(); it.terminal.detach(it) }
            client.close()
        }
    }

    private fun take(client: Client, frame: Frame) {
        if (frame.channel == 0L) {
            if (frame.kind == Kind.Data) call(client, wire.parseToJsonElement(frame.payload.decodeToString()).jsonObject)
            return
        }
        val at = client.attached[frame.channel]
        if (at == null) {
            // An event channel: only its close means anything.
            if (frame.kind == Kind.Close && synchronized(events) { subscribers.remove(client to frame.channel) }) {
                client.write(frame.channel, Kind.Close)
            }
            return
        }
        val le = ByteBuffer.wrap(frame.payload).order(ByteOrder.LITTLE_ENDIAN)
        when (frame.kind) {
            Kind.Data -> at.terminal.type(frame.payload)
            Kind.Credit -> at.credit(le.int)
            // Only a focused stream sizes the terminal, and only while no other stream holds the focus.
            Kind.Resize -> if (at.focused && !at.terminal.focusedElsewhere(at)) size(at.terminal, le.short.toInt(), le.short.toInt())
            Kind.Focus -> at.focused = frame.payload.firstOrNull() == 1.toByte()
            // The display facts (colors, cell size) are heard; nothing here answers color queries.
            Kind.Facts -> Unit
            Kind.Close -> {
                client.attached.remove(frame.channel)
                at.end()
                at.terminal.detach(at)
                client.write(frame.channel, Kind.Close)
            }
        }
    }

    private fun call(client: Client, call: JsonObject) {
        val id = call["id"] ?: JsonNull
        val params = call["params"] as? JsonObject ?: JsonObject(emptyMap())
        when (val method = call["method"]?.jsonPrimitive?.content) {
            // A command may run long: it answers from its own thread, so the frames keep flowing.
            "machine.exec" -> thread(isDaemon = true, name = "stand-in exec") { answer(client, id) { exec(params) } }
            "terminal.attach" -> answer(client, id, replied = true) { attach(client, id, params) }
            else -> answer(client, id) { answerCall(client, method, params) }
        }
    }

    private fun answerCall(client: Client, method: String?, params: JsonObject): JsonElement = when (method) {
        "server.status" -> buildJsonObject { put("terminals", synchronized(terminals) { terminals.size }) }
        "doc.get" -> buildJsonObject {
            val value = docs[params["name"]?.jsonPrimitive?.content]
            put("value", value ?: JsonNull)
            put("version", if (value == null) 0 else 1)
        }
        "events.subscribe" -> synchronized(events) {
            val channel = client.channel()
            subscribers += client to channel
            buildJsonObject {
                put("seq", seq)
                put("channel", channel)
                put("terminals", wire.encodeToJsonElement(ListSerializer(Terminal.serializer()), synchronized(terminals) { terminals.values.toList() }.map { it.terminal() }))
            }
        }
        "terminal.run" -> {
            val run = wire.decodeFromJsonElement(RunParams.serializer(), params)
            val terminal = synchronized(terminals) {
                StandInTerminal("t${++made}", run.cwd, run.env.orEmpty(), run.labels.orEmpty(), ::ended).also { terminals[it.address] = it }
            }
            val record = wire.encodeToJsonElement(Terminal.serializer(), terminal.terminal())
            event("created", terminal.address, record)
            record
        }
        "terminal.get" -> wire.encodeToJsonElement(Terminal.serializer(), terminal(params).terminal())
        "terminal.read" -> buildJsonObject { put("text", terminal(params).screen()) }
        "terminal.send" -> {
            terminal(params).type(params.getValue("text").jsonPrimitive.content.toByteArray())
            JsonObject(emptyMap())
        }
        "terminal.keys" -> {
            val terminal = terminal(params)
            // Every name is checked before anything is typed.
            val typed = params.getValue("keys").jsonArray.map { key ->
                val name = key.jsonPrimitive.content
                StandInTerminal.keyBytes(name) ?: throw Refused(-32602, "unknown key: $name", "invalid")
            }
            terminal.type(typed.joinToString("").toByteArray())
            JsonObject(emptyMap())
        }
        else -> throw Refused(-32601, "unknown method: $method", "unknown_method")
    }

    private fun terminal(params: JsonObject): StandInTerminal {
        val address = params["terminal"]?.jsonPrimitive?.content
        return synchronized(terminals) { terminals[address] } ?: throw Refused(-32004, "no terminal $address", "not_found")
    }

    /** Opens a channel on the terminal: the reply goes out first, then the replay, then live output. */
    private fun attach(client: Client, id: JsonElement, params: JsonObject) {
        val wanted = wire.decodeFromJsonElement(AttachParams.serializer(), params)
        val terminal = terminal(params)
        val channel = client.channel()
        val attachment = Attachment(terminal) { kind, bytes -> client.write(channel, kind, bytes) }
        client.attached[channel] = attachment
        // An observer watches at the size the terminal has.
        if (!wanted.observe) size(terminal, wanted.cols, wanted.rows)
        terminal.attach(attachment, wanted.history) {
            send(client, id, buildJsonObject {
                put("channel", channel)
                put("terminal", wire.encodeToJsonElement(Terminal.serializer(), terminal.terminal()))
            })
        }
    }

    private fun size(terminal: StandInTerminal, cols: Int, rows: Int) {
        if (terminal.resize(cols, rows)) event("size", terminal.address, buildJsonObject { put("cols", cols); put("rows", rows) })
    }

    private fun ended(terminal: StandInTerminal, code: Int) {
        synchronized(terminals) { terminals.remove(terminal.address) }
        event("removed", terminal.address, buildJsonObject { put("exit_code", code) })
    }

    private fun exec(params: JsonObject): JsonElement {
        val argv = params.getValue("argv").jsonArray.map { it.jsonPrimitive.content }
        val process = try {
            ProcessBuilder(argv)
                .directory(params["cwd"]?.jsonPrimitive?.content?.let(::File))
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .start()
        } catch (failed: IOException) {
            throw Refused(-32000, failed.message ?: "cannot run ${argv.firstOrNull()}", "exec_failed")
        }
        val errors = CompletableFuture.supplyAsync { process.errorStream.readBytes() }
        val output = process.inputStream.readNBytes(OUTPUT_MOST)
        // Output past the most a reply carries is read and dropped, so the command can finish.
        val truncated = process.inputStream.transferTo(OutputStream.nullOutputStream()) > 0
        val code = process.waitFor()
        return buildJsonObject {
            put("code", code)
            put("stdout", Base64.getEncoder().encodeToString(output))
            put("stderr", Base64.getEncoder().encodeToString(errors.get()))
            put("truncated", truncated)
        }
    }

    /** Pushes one event line to every open event channel. */
    private fun event(type: String, address: String, data: JsonElement) = synchronized(events) {
        val line = buildJsonObject {
            put("method", "event")
            putJsonObject("params") {
                put("seq", ++seq)
                put("type", type)
                put("terminal", address)
                put("data", data)
            }
        }.toString().toByteArray() + '\n'.code.toByte()
        subscribers.forEach { (client, channel) -> runCatching { client.write(channel, Kind.Data, line) } }
    }

    /** Replies with what [result] gives, or with the error it throws; [replied] when it sends its own reply. */
    private fun answer(client: Client, id: JsonElement, replied: Boolean = false, result: () -> Any) {
        try {
            val value = result()
            if (!replied) send(client, id, value as JsonElement)
        } catch (refused: Refused) {
            fail(client, id, refused.code, refused.message.orEmpty(), refused.kind)
        } catch (bad: Exception) {
            fail(client, id, -32602, bad.message ?: bad.toString(), "invalid")
        }
    }

    private fun send(client: Client, id: JsonElement, result: JsonElement) =
        client.write(0, Kind.Data, reply(id, result).toString().toByteArray())

    private fun fail(client: Client, id: JsonElement, code: Int, message: String, kind: String) =
        runCatching {
            client.write(0, Kind.Data, buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", id)
                putJsonObject("error") {
                    put("code", code)
                    put("message", message)
                    putJsonObject("data") { put("kind", kind) }
                }
            }.toString().toByteArray())
        }

    private fun reply(id: JsonElement, result: JsonElement) = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        put("result", result)
    }

    /** Ends every shell. */
    override fun close() {
        synchronized(terminals) { terminals.values.toList() }.forEach { it.kill() }
    }

    private companion object {
        val METHODS = listOf(
            "terminal.run", "terminal.get", "terminal.read", "terminal.keys", "terminal.send", "terminal.attach",
            "machine.exec", "server.status", "doc.get", "events.subscribe",
        )

        /** The most output one exec reply carries (its base64 stays under a frame's ceiling). */
        const val OUTPUT_MOST = 8 * 1024 * 1024
    }
}
