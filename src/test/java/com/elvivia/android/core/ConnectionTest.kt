/*
 * Checks the client's wire protocol against a small scripted core built from in-memory pipes. Peer
 * holds the core's end. It writes plain lines with say before the hello and 9-byte-headed frames
 * with frame after it, and it reads the client's hello line with line and its frames with next or
 * request. Each test lets open() queue the core's hello reply, opens the connection, then consumes
 * the client's hello with line() so that later reads start at a frame header. Client calls that
 * wait for a reply run on Dispatchers.IO, because the test's own thread blocks in pipe reads while
 * it plays the core.
 */
package com.elvivia.android.core

import java.io.DataInputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.Timeout

/** The protocol rules, against a tiny core written here that speaks the hello and the frames. */
class ConnectionTest {
    /**
     * Bounds each test, since a protocol mistake here shows up as a pipe read that blocks forever.
     */
    @get:Rule val timeout: Timeout = Timeout.seconds(30)

    /** The core's end of two in-memory pipes. */
    private class Peer {
        // Bytes the core writes; Connection reads them through clientIn.
        val toClient = PipedOutputStream()
        // A 1 shl 20 (1,048,576) byte buffer lets the core write a hello or frames before anyone
        // reads them, instead of blocking the writer.
        val clientIn = PipedInputStream(toClient, 1 shl 20)
        private val fromClient = PipedInputStream(1 shl 20)
        // The client's output; whatever Connection writes lands in fromClient for the core to
        // read.
        val clientOut = PipedOutputStream(fromClient)
        // Shared by line() and next(), so the hello line must be read off before any frame header
        // is.
        private val input = DataInputStream(fromClient)

        // Collects raw bytes up to the newline, drops the newline and decodes the rest as UTF-8;
        // it is used only for the client's hello, which comes before framing starts.
        fun line(): String = generateSequence { input.read().takeIf { it != '\n'.code } }
            .map { it.toByte() }.toList().toByteArray().decodeToString()

        // Unframed output, for the login chatter and the hello reply that come before frames.
        fun say(text: String) { toClient.write(text.toByteArray()); toClient.flush() }

        /** Writes one frame: channel u32 LE, kind u8, length u32 LE, payload. */
        fun frame(channel: Int, kind: Int, payload: ByteArray, length: Int = payload.size) {
            // 4 + 1 + 4 = 9 header bytes. The length field comes from length, not from the
            // payload, so a test can announce a size that the payload does not have.
            toClient.write(ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(channel).put(kind.toByte()).putInt(length).array() + payload)
            toClient.flush()
        }

        /** Reads the next frame as channel, kind and payload. */
        fun next(): Triple<Int, Int, ByteArray> {
            // Blocks until a whole header has arrived, then reads exactly the announced number of
            // payload bytes.
            val b = ByteBuffer.wrap(ByteArray(9).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
            val channel = b.int
            val kind = b.get().toInt()
            return Triple(channel, kind, ByteArray(b.int).also { input.readFully(it) })
        }

        /** Reads the next call off channel 0. */
        fun request(): JsonObject {
            val (channel, kind, payload) = next()
            // Calls go on channel 0 as Data frames; anything else fails the test here.
            assertEquals(0 to Kind.Data.code, channel to kind)
            return wire.parseToJsonElement(payload.decodeToString()).jsonObject
        }

        // A JSON-RPC success reply for id, framed on channel 0; result is spliced in as raw JSON
        // text.
        fun reply(id: Long, result: String) =
            frame(0, Kind.Data.code, """{"jsonrpc":"2.0","id":$id,"result":$result}""".toByteArray())

        suspend fun open(): Connection {
            // Queued before Connection.open runs, so the reply is already waiting in the pipe when
            // the client looks for it and the single test thread never has to answer in between.
            say("""{"jsonrpc":"2.0","id":0,"result":{"generation":1,"version":"1.0","core":{"id":"c","name":"box"},"framed":true}}""" + "\n")
            return Connection.open(clientIn, clientOut)
        }
    }

    @Test
    fun helloSkipsLoginChatterAndSwitchesToFrames() = runBlocking<Unit> {
        val peer = Peer()
        // Chatter before the reply, which the client must read past rather than take as the hello.
        peer.say("Last login: today\n")
        val connection = peer.open()
        // The client's hello is one JSON line, written before the client switches to frames.
        val hello = wire.parseToJsonElement(peer.line()).jsonObject
        assertEquals("hello", hello["method"]!!.jsonPrimitive.content)
        // framed is compared through its JSON text, so it must be the literal true and not a
        // string.
        assertEquals("true", hello["params"]!!.jsonObject["framed"].toString())
        assertEquals(Connection.GENERATION, hello["params"]!!.jsonObject["generation"]!!.jsonPrimitive.int)
        assertEquals("box", connection.hello.core.name)
        connection.close()

        // A second core that prints a line and then ends its output without ever replying.
        val silent = Peer()
        silent.say("motd\n")
        silent.toClient.close()
        try {
            // Reaches end of stream before any hello reply, so open must throw instead of waiting.
            Connection.open(silent.clientIn, silent.clientOut)
            fail("opened without a hello")
        } catch (never: HelloNeverCame) {
            // This peer did print "motd" before closing, and the test expects printed to be set in
            // that case.
            assertTrue(never.printed)
        }
    }

    @Test
    fun framedCallIsAnsweredAndErrorsCarryTheirKind() = runBlocking<Unit> {
        val peer = Peer()
        val core = Core(peer.open())
        peer.line()
        // Runs off the test thread, because that thread next blocks in request() reading the call
        // the client sends.
        val got = async(Dispatchers.IO) { core.get("m/t1") }
        val call = peer.request()
        assertEquals("terminal.get", call["method"]!!.jsonPrimitive.content)
        assertEquals("m/t1", call["params"]!!.jsonObject["terminal"]!!.jsonPrimitive.content)
        // Echoes the call's own id, which is how the client pairs this reply with the waiting get.
        peer.reply(call["id"]!!.jsonPrimitive.long, """{"address":"m/t1","state":"live","status_ms":5}""")
        val terminal = got.await()
        assertTrue(terminal.live)
        assertEquals(5L, terminal.statusMs)

        // runCatching keeps the expected failure as a value so that it can be checked after await.
        val refused = async(Dispatchers.IO) { runCatching { core.read("m/t9") } }
        val id = peer.request()["id"]!!.jsonPrimitive.long
        // An error reply without a jsonrpc field; the kind inside error.data is what CoreError
        // exposes.
        peer.frame(0, Kind.Data.code,
            """{"id":$id,"error":{"code":-1,"message":"no such terminal","data":{"kind":"gone"}}}""".toByteArray())
        val error = refused.await().exceptionOrNull() as CoreError
        assertEquals("gone", error.kind)
        core.connection.close()
    }

    @Test
    fun framesOfUnknownKindAreSkipped() = runBlocking<Unit> {
        val peer = Peer()
        val core = Core(peer.open())
        peer.line()
        val text = async(Dispatchers.IO) { core.read("m/t1") }
        val id = peer.request()["id"]!!.jsonPrimitive.long
        // The test treats kind 9 as one the client does not know. The frame looks like the answer
        // but carries "wrong", so taking it would fail the assertion below.
        peer.frame(0, 9, """{"id":$id,"result":{"text":"wrong"}}""".toByteArray())
        peer.reply(id, """{"text":"right"}""")
        assertEquals("right", text.await())
        core.connection.close()
    }

    @Test
    fun aFrameOverTheLimitClosesTheConnection() = runBlocking<Unit> {
        val peer = Peer()
        val connection = peer.open()
        peer.line()
        // 0xFFFFFFFF bytes: negative as a signed length, still past Frame.MAX.
        peer.frame(0, Kind.Data.code, ByteArray(0), length = -1)
        // No payload bytes follow the header, so the client must refuse from the length alone;
        // closed completes with the cause of the close.
        assertTrue(connection.closed.await().cause is FrameTooLarge)
    }

    @Test
    fun aLateCallFailsAndClosesTheConnection() = runBlocking<Unit> {
        val peer = Peer()
        val connection = peer.open()
        peer.line()
        // The call allows 200 ms, and the core below reads it but never replies.
        val late = async(Dispatchers.IO) { runCatching { connection.call("server.status", within = 200.milliseconds) } }
        // Confirms the call was sent before the deadline passes; no reply follows.
        peer.request()
        assertTrue(late.await().exceptionOrNull() is CallLate)
        // A late reply does more than fail one call: the whole connection closes with the same
        // cause.
        assertTrue(connection.closed.await().cause is CallLate)
        // After that close, new calls fail at once with ConnectionClosed instead of being sent.
        assertTrue(runCatching { connection.call("server.status") }.exceptionOrNull() is ConnectionClosed)
    }

    @Test
    fun aClosedConnectionFailsItsWaiters() = runBlocking<Unit> {
        val peer = Peer()
        val connection = peer.open()
        peer.line()
        val waiting = async(Dispatchers.IO) { runCatching { connection.call("server.status") } }
        peer.request()
        // Ends the client's input stream, which is what closes the connection here.
        peer.toClient.close()
        // The call still waiting for its reply fails rather than hanging.
        assertTrue(waiting.await().exceptionOrNull() is ConnectionClosed)
        connection.closed.await()
    }

    @Test
    fun pushedEventsReachTheSubscription() = runBlocking<Unit> {
        val peer = Peer()
        val core = Core(peer.open())
        peer.line()
        // Subscribing is itself a call; its reply names the channel on which events are then
        // pushed, 5 here.
        val subscribing = async(Dispatchers.IO) { core.subscribe() }
        val id = peer.request()["id"]!!.jsonPrimitive.long
        // The reply lists the terminals at the moment of subscribing, next to the event channel
        // number.
        peer.reply(id, """{"seq":1,"channel":5,"terminals":[{"address":"m/t1"}]}""")
        // One line split over two frames, after a line of a method the app does not know.
        peer.frame(5, Kind.Data.code, "{\"method\":\"other\",\"params\":{}}\n{\"method\":\"ev".toByteArray())
        peer.frame(5, Kind.Data.code, "ent\",\"params\":{\"seq\":2,\"type\":\"status\",\"terminal\":\"m/t1\"}}\n".toByteArray())
        // Awaited only after the event frames are queued, so the client must keep events that
        // arrive right after the reply.
        val subscription = subscribing.await()
        assertEquals(listOf("m/t1"), subscription.terminals.map { it.address })
        val event = subscription.events.first() as Event.Change
        // The seq 2 event is the first one delivered, because the "other" line produced none. data
        // is null because the pushed params carry no data field.
        assertEquals(Event.Change(2, "status", "m/t1", null), event)
        // Neither the unknown method nor the split line closes the connection.
        assertFalse(core.connection.closed.isCompleted)
        core.connection.close()
    }

    @Test
    fun aViewerShowsOutputSendsKeysAndClaimsItsSize() = runBlocking<Unit> {
        val peer = Peer()
        val core = Core(peer.open())
        peer.line()
        val viewer = Viewer(core, "m/t1", history = 10)
        // resize and write are called before run, so the viewer must hold both until it is
        // attached.
        viewer.resize(80, 24, 10, 20)
        viewer.write("x".toByteArray())
        val shown = StringBuilder()
        // run hands each chunk of output to the callback and returns how the viewer ended.
        val ending = async(Dispatchers.IO) { viewer.run { shown.append(it.decodeToString()) } }
        val attach = peer.request()
        assertEquals("terminal.attach", attach["method"]!!.jsonPrimitive.content)
        // The attach call carries the view's columns from resize, 80.
        assertEquals(80, attach["params"]!!.jsonObject["cols"]!!.jsonPrimitive.int)
        // The core answers with channel 3 for the terminal's stream and a 100 x 30 size, which
        // differs from the view's 80 x 24.
        peer.reply(attach["id"]!!.jsonPrimitive.long, """{"channel":3,"terminal":{"address":"m/t1","cols":100,"rows":30}}""")
        peer.frame(3, Kind.Data.code, "hi".toByteArray())
        // The terminal's size differs from the view's, so the entering viewer claims it; the key goes too.
        val seen = mutableListOf<Pair<Int, List<Byte>>>()
        // The resize frame the test waits for: kind 3 with 80 and 24 as two little-endian 16-bit
        // values, matching resize(80, 24, …).
        val resize = 3 to listOf<Byte>(80, 0, 24, 0)
        val key = 0 to "x".toByteArray().toList()
        // The loop accepts the two frames in either order and reads until both have been seen;
        // every frame must be on channel 3.
        while (!(seen.contains(resize) && seen.contains(key))) {
            val (channel, kind, payload) = peer.next()
            assertEquals(3, channel)
            seen += kind to payload.toList()
        }
        // A Close frame with a reason ends the viewer, and run returns Gone carrying that reason.
        peer.frame(3, Kind.Close.code, """{"reason":"exited"}""".toByteArray())
        assertEquals(Viewer.Ending.Gone(CloseReason("exited")), ending.await())
        assertEquals("hi", shown.toString())
        core.connection.close()
    }
}
