package com.elvivia.android.core

import java.util.Base64
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The typed layer over a [Connection]: typed RPCs plus a typed event
 *  subscription. */
class Core(val connection: Connection) {

    /** The hello handshake's result, as the connection holds it. */
    val hello: HelloResult get() = connection.hello

    /** Calls [method] and decodes its result as [T]. */
    private suspend inline fun <reified T> call(method: String, params: JsonElement = JsonObject(emptyMap()), within: Duration = Connection.CALL_DEADLINE): T =
        wire.decodeFromJsonElement(connection.call(method, params, within))

    /** `terminal.run`: returns the run's terminal. */
    suspend fun run(params: RunParams): Terminal =
        call("terminal.run", wire.encodeToJsonElement(params))

    /** `terminal.get`. */
    suspend fun get(terminal: String): Terminal =
        call("terminal.get", wire.encodeToJsonElement(mapOf("terminal" to terminal)))

    /** `terminal.read`: the terminal's screen text. */
    suspend fun read(terminal: String): String {
        val r: ReadResult = call("terminal.read", wire.encodeToJsonElement(mapOf("terminal" to terminal)))
        return r.text
    }

    /** `terminal.keys`: key tokens, in order. */
    suspend fun keys(terminal: String, keys: List<String>) {
        connection.call("terminal.keys", buildJsonObject {
            put("terminal", terminal); put("keys", wire.encodeToJsonElement(keys))
        })
    }

    /** `terminal.send`: literal text. */
    suspend fun send(terminal: String, text: String) {
        connection.call("terminal.send", buildJsonObject { put("terminal", terminal); put("text", text) })
    }

    /** machine.exec's result, decoded to bytes: an absent slot is an EMPTY
     *  ByteArray, never null. */
    class Ran(val code: Int?, val output: ByteArray, val truncated: Boolean, val errors: ByteArray = ByteArray(0))

    /** `machine.exec`: one-shot execution; `on`, when given, names the machine
     *  to run on. The result's slots arrive base64 in the JSON. */
    suspend fun exec(argv: List<String>, cwd: String, on: String? = null): Ran {
        val r: ExecResult = wire.decodeFromJsonElement(
            connection.call("machine.exec", buildJsonObject {
                put("argv", wire.encodeToJsonElement(argv)); put("cwd", cwd)
                // When on is null the key is left out, not sent as JSON null.
                if (on != null) put("on", on)
            }, EXEC_DEADLINE))
        /**
         * Base64 decoding of large output runs on Default, off the caller's dispatcher.
         */
        return withContext(Dispatchers.Default) { // base64 decode
            val decoder = Base64.getDecoder()
            Ran(r.code, decoder.decode(r.stdout), r.truncated,
                if (r.stderr.isEmpty()) ByteArray(0) else decoder.decode(r.stderr))
        }
    }

    @Serializable internal class ExecResult(val code: Int? = null, val stdout: String = "", val stderr: String = "", val truncated: Boolean = false)

    /** server.status as round-trip evidence: the wall time of the call. That the
     *  answer came back is liveness; the measured duration is the round-trip
     *  latency. */
    suspend fun ping(within: Duration): Duration {
        val started = TimeSource.Monotonic.markNow()
        connection.call("server.status", within = within)
        /**
         * The reply itself is discarded. The duration covers the whole call, including any wait
         * inside connection.call.
         */
        return started.elapsedNow()
    }

    /** The layout document, or null when absent. */
    suspend fun layout(): LayoutDoc? =
        doc(LAYOUT_DOC)?.takeIf { it !is JsonNull }?.let { wire.decodeFromJsonElement<LayoutDoc>(it) }

    /** The look document — the terminal's theme. */
    suspend fun look(): Look? =
        Look.of(doc(LOOK_DOC))

    private suspend fun doc(name: String): JsonElement? {
        val r: DocGetResult = call("doc.get", wire.encodeToJsonElement(mapOf("name" to name)))
        return r.value
    }

    /** Attaches a terminal; claims the returned channel into a [Stream]. */
    suspend fun attach(params: AttachParams): Pair<Stream, Terminal> {
        val r: AttachResult = call("terminal.attach", wire.encodeToJsonElement(params))
        return connection.claim(r.channel) to r.terminal
    }

    /** A live subscription: the opening snapshot plus the push flow it buys. */
    class Subscription(
        val seq: Long,
        val terminals: List<Terminal>,
        val events: Flow<Event>,
    )

    /** `events.subscribe`: the opening snapshot plus the flow of pushed events. */
    suspend fun subscribe(): Subscription {
        val r = call<SubscribeResult>("events.subscribe")
        // No channel: treated as a closed connection.
        val ch = r.channel?.let { connection.claim(it) } ?: throw ConnectionClosed()
        return Subscription(r.seq, r.terminals, flow {
            // Lines that decode to null are dropped rather than emitted, so unknown methods never
            // reach collectors.
            subscribe(ch, this@Core, this)
        })
    }

    /** Decodes one pushed line into an [Event]: `event` and `missed` lines map
     *  to their variants; any other method, or a line that fails to decode,
     *  gives null. */
    internal fun event(text: String): Event? = runCatching {
        // Malformed JSON, or a line that does not fit Line, throws here and is turned into null by
        // getOrNull.
        val line = wire.decodeFromJsonElement<Line>(wire.parseToJsonElement(text))
        // A missing params field returns null from event itself, since runCatching is inline.
        // Params that are not a JSON object make jsonObject throw, which also gives null.
        val params = line.params?.jsonObject ?: return null
        when (line.method) {
            "event" -> wire.decodeFromJsonElement<Change>(params).let {
                Event.Change(it.seq, it.type, it.terminal, it.data)
            }
            "missed" -> wire.decodeFromJsonElement<Missed>(params).let {
                Event.Missed(it.seq, it.terminals)
            }
            else -> null
        }
    }.getOrNull()

    // Wire struct of the terminal.attach reply.
    @Serializable private class AttachResult(val channel: Long, val terminal: Terminal)

    // Wire structs of the remaining replies and event lines; every field has a
    // default.
    @Serializable private class Line(val method: String = "", val params: JsonElement? = null)
    /**
     * Missing fields decode to these defaults instead of failing, so an event without seq arrives
     * with seq 0.
     */
    @Serializable private class Change(val seq: Long = 0, val type: String = "", val terminal: String = "", val data: JsonElement? = null)
    @Serializable private class Missed(val seq: Long = 0, val terminals: List<Terminal> = emptyList())
    @Serializable private class DocGetResult(val value: JsonElement? = null, val version: Long = 0)
    @Serializable private class ReadResult(val text: String = "")
    /**
     * The channel is nullable so that its absence reaches subscribe as null.
     */
    @Serializable private class SubscribeResult(val seq: Long = 0, val terminals: List<Terminal> = emptyList(), val channel: Long? = null)
}
