package com.elvivia.android.core

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * A framed JSON-RPC connection to herdr-core, over any duplex byte stream.
 *
 * The core speaks newline-delimited JSON until the `hello` handshake switches it to framed mode.
 * Channel 0 carries calls and their replies; every other channel belongs to a stream.
 */
class Connection private constructor(
    private val input: DataInputStream,
    private val output: OutputStream,
    private val transport: Closeable?,
    val hello: HelloResult,
) {
    /**
     * Serialises whole frames on the output, so two senders never interleave their bytes.
     */
    private val writing = Mutex()
    private val nextId = AtomicLong()
    /**
     * Guards pending, streams, orphans, abandoned and failure; callbacks and stream deliveries are
     * kept outside it where the code allows.
     */
    private val lock = Any()
    private val pending = LinkedHashMap<Long, CompletableDeferred<JsonObject>>()
    private val streams = LinkedHashMap<Long, Stream>()

    // Frames for a channel that has no stream yet wait here until a claim takes them.
    // Channels whose reply nobody waited for are abandoned: their frames are dropped until
    // the close frame arrives.
    private val orphans = LinkedHashMap<Long, MutableList<Frame>>()
    private val abandoned = LinkedHashSet<Long>()
    private var failure: ConnectionClosed? = null

    private val ended = CompletableDeferred<ConnectionClosed>()

    /** Completes exactly once, when the connection dies for any reason, local or remote. */
    val closed: Deferred<ConnectionClosed> get() = ended

    private fun startReading() = thread(name = "herdr-core reader", isDaemon = true) {
        try {
            while (true) {
                val frame = Frame.read(input) ?: continue
                if (frame.channel == 0L) {
                    // Channel 0 carries the JSON-RPC replies; only data frames hold one.
                    if (frame.kind == Kind.Data) dispatch(frame.payload)
                    continue
                }
                val stream: Stream?
                synchronized(lock) {
                    // The stream is looked up before a close frame removes it, so the close is
                    // still delivered to it below.
                    stream = streams[frame.channel]
                    when {
                        // Abandoned channels are checked first: their frames are dropped, and only
                        // the close frame ends the channel's entry in the set.
                        frame.channel in abandoned -> {
                            if (frame.kind == Kind.Close) abandoned.remove(frame.channel)
                        }
                        stream == null -> orphans.getOrPut(frame.channel) { mutableListOf() }.add(frame)
                        frame.kind == Kind.Close -> streams.remove(frame.channel)
                    }
                }
                // Delivered outside the lock, so a stream's handling never holds up calls, claims
                // or shutdown.
                stream?.frame(frame.kind, frame.payload)
            }
        } catch (cause: Exception) {
            // Every pending call and stream fails with this cause.
            shutdown(ConnectionClosed(cause))
        }
    }

    private fun dispatch(payload: ByteArray) {
        // Payloads that do not parse as a JSON object, or carry no numeric id, are dropped without
        // effect.
        val message = runCatching { wire.parseToJsonElement(payload.decodeToString()).jsonObject }.getOrNull() ?: return
        val id = message["id"]?.jsonPrimitive?.longOrNull ?: return
        // Removal under the lock means only one side takes the waiter: this reader or the call's
        // own cleanup.
        val waiter = synchronized(lock) { pending.remove(id) }
        // With no waiter left, the caller gave up, so any channel the reply opened must be closed.
        if (waiter != null) waiter.complete(message) else abandon(message)
    }

    /**
     * Buries a reply nobody will ever read: drops its channel's early frames and closes the channel.
     */
    private fun abandon(reply: JsonObject) {
        // Only a reply whose result names a channel leaves anything to clean up; error replies are
        // simply dropped.
        val channel = (reply["result"] as? JsonObject)?.get("channel")?.jsonPrimitive?.longOrNull ?: return
        synchronized(lock) {
            orphans.remove(channel)
            abandoned.add(channel)
        }
        // Sending may wait on the write lock, so it runs off the calling thread.
        thread(name = "herdr-core abandon") {
            // A failed close is ignored, since it fails only when the connection is already dead.
            runBlocking { runCatching { send(channel, Kind.Close) } }
        }
    }

    /** Kills the link and every call waiting on it. Safe to call from any state. */
    fun close(cause: Throwable? = null) = shutdown(ConnectionClosed(cause))

    private fun shutdown(why: ConnectionClosed) {
        val (calls, streams) =
            synchronized(lock) {
                // The first cause wins; later shutdowns return here, so every waiter sees the same
                // cause.
                if (failure != null) return
                failure = why
                val pair = pending.values.toList() to streams.values.toList()
                pending.clear()
                streams
                    .clear() // orphans stay
                pair
            }
        // Closed off the caller's thread, since closing may block.
        thread(name = "herdr-core close") {
            runCatching { output.close() }
            runCatching { input.close() }
            runCatching { transport?.close() }
        }
        // Completed outside the lock so waiters resuming cannot re-enter it while it is held.
        calls.forEach { it.completeExceptionally(why) }
        streams.forEach { it.fail(why) }
        ended.complete(why)
    }

    /** Simple call, returning the "result" part of reply JSON object. */
    suspend fun call(
        method: String,
        params: JsonElement = JsonObject(emptyMap()),
        within: Duration = CALL_DEADLINE,
    ): JsonElement {
        // Ids start at 1, since id 0 was used by the hello request.
        val id = nextId.incrementAndGet()
        val waiter = CompletableDeferred<JsonObject>()
        synchronized(lock) {
            failure?.let { throw it }
            // Registered before sending, so a reply that comes back quickly still finds its
            // waiter.
            pending[id] = waiter
        }
        try {
            val request = buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", id)
                put("method", method)
                put("params", params)
            }

            val reply =
                withTimeoutOrNull(within) {
                    // The send is inside the timeout, so a write stuck on the write lock also
                    // counts against the deadline.
                    send(0, Kind.Data, sorted(request).toString().toByteArray())
                    waiter.await()
                }
                    ?: run {
                        // No reply in time: the connection's state is unknown, so it is shut down.
                        val failure = CallLate(method)
                        shutdown(ConnectionClosed(failure))
                        throw failure
                    }
            error(reply)?.let { throw it }
            return reply["result"] ?: JsonNull
        } catch (cause: CancellationException) {
            // A reply that arrived anyway is buried, so that its channel gets closed.
            if (waiter.isCompleted) abandon(waiter.getCompleted())
            throw cause
        } finally {
            // Removed on every exit, so a reply after a failure or cancellation is treated as
            // abandoned.
            synchronized(lock) { pending.remove(id) }
        }
    }

    /**
     * Creates the stream for a channel and hands it any frames that arrived before it.
     */
    internal fun claim(channel: Long): Stream {
        val stream = Stream(this, channel)
        synchronized(lock) {
            // Draining and registering under one lock keeps the reader from slipping a frame
            // between the early frames and the table.
            val early = orphans.remove(channel).orEmpty()
            early.forEach { stream.frame(it.kind, it.payload) }
            // A connection that already died fails the stream at once.
            failure?.let { stream.fail(it) }
            // Only a stream that can still deliver goes into the table: one that ended in the orphans
            // has nothing left to deliver.
            if (failure == null && early.none { it.kind == Kind.Close }) streams[channel] = stream
        }
        // The hook runs outside the lock.
        afterClaim(stream)
        return stream
    }

    /** Runs after every claim; does nothing by default. */
    internal var afterClaim: (Stream) -> Unit = {}

    // Writes one frame under the write lock.
    internal suspend fun send(channel: Long, kind: Kind, payload: ByteArray = ByteArray(0)) {
        writing.withLock {
            // Checked after taking the write lock, so a sender that waited through a shutdown
            // fails instead of writing.
            val dead = synchronized(lock) { failure }
            dead?.let { throw it }
            try {
                // Interruptible, so cancelling the caller breaks a blocked write.
                runInterruptible(Dispatchers.IO) { Frame.write(output, Frame(channel, kind, payload)) }
            } catch (cause: IOException) {
                // A write error leaves the stream in an unknown state, so the whole connection
                // fails.
                shutdown(ConnectionClosed(cause))
                throw ConnectionClosed(cause)
            }
        }
    }

    companion object {
        /** The one protocol revision this module speaks. */
        const val GENERATION = 1

        /** How long a call waits for its reply by default. */
        val CALL_DEADLINE = 20.seconds

        /**
         * Runs the hello handshake over `input`/`output` and returns the framed connection.
         *
         * `hello` bounds the wait for the core's reply.
         */
        suspend fun open(
            input: InputStream,
            output: OutputStream,
            transport: Closeable? = null,
            hello: Duration = 15.seconds,
        ): Connection = withContext(Dispatchers.IO) {
            // This buffered stream is kept for framed mode, so bytes read past the hello line are
            // not lost.
            val input = DataInputStream(BufferedInputStream(input, 65_536))
            val request = buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", 0)
                put("method", "hello")
                putJsonObject("params") {
                    put("framed", true)
                    put("generation", GENERATION)
                }
            }
            runInterruptible {
                // Newline-terminated, since the core reads line-delimited JSON until the
                // handshake.
                output.write(((sorted(request).toString()) + "\n").toByteArray())
                output.flush()
            }

            // Set once the core has printed a line that is not a JSON object.
            var saidSomething = false
            val reply =
                try {
                    withTimeout(hello) {
                        runInterruptible {
                            while (true) {
                                val line = readLine(input)
                                // Non-JSON lines are skipped; the first JSON object is taken as
                                // the reply without checking its id.
                                val value = runCatching { wire.parseToJsonElement(line) }.getOrNull()
                                (value as? JsonObject)?.let { return@runInterruptible it }
                                saidSomething = true
                            }
                            @Suppress("UNREACHABLE_CODE")
                            throw AssertionError() // the loop ends only by returning
                        }
                    }
                } catch (_: TimeoutCancellationException) {
                    // Timeout and end of input both report whether the core printed anything else
                    // first.
                    throw HelloNeverCame(saidSomething)
                } catch (_: IOException) {
                    throw HelloNeverCame(saidSomething)
                }
            error(reply)?.let { throw it }
            val accepted = wire.decodeFromJsonElement<HelloResult>(reply["result"] ?: JsonNull)
            check(accepted.framed) { "The core did not switch to framed mode: update herdr-core" }
            // The reader starts only after the handshake, so it never competes with readLine for
            // bytes.
            Connection(input, output, transport, accepted).apply { startReading() }
        }

        /** Reads one line, without its newline. */
        private fun readLine(input: InputStream): String {
            // Byte by byte, so nothing past the newline is consumed.
            val line = java.io.ByteArrayOutputStream()
            while (true) {
                when (val byte = input.read()) {
                    -1 -> throw EOFException("herdr-core hello: connection closed")
                    '\n'.code -> return line.toString(Charsets.UTF_8)
                    else -> line.write(byte)
                }
            }
        }

        /**
         * Object keys are sorted at every depth and arrays keep their order, e.g.
         * {"b":1,"a":[{"d":0,"c":0}]} becomes {"a":[{"c":0,"d":0}],"b":1}.
         */
        private fun sorted(element: JsonElement): JsonElement = when (element) {
            is JsonObject -> JsonObject(element.entries.sortedBy { it.key }.associate { it.key to sorted(it.value) })
            is JsonArray -> JsonArray(element.map(Companion::sorted))
            else -> element
        }

        /**
         * An "error" that is not an object counts as no error; missing fields become 0 or empty
         * strings.
         */
        private fun error(obj: JsonObject): CoreError? {
            val error = obj["error"] as? JsonObject ?: return null
            val data = error["data"] as? JsonObject
            return CoreError(
                code = error["code"]?.jsonPrimitive?.int ?: 0,
                message = error["message"]?.jsonPrimitive?.content ?: "",
                kind = data?.get("kind")?.jsonPrimitive?.content ?: "",
                hint = data?.get("hint")?.jsonPrimitive?.content ?: "",
            )
        }
    }
}
