package com.elvivia.android.core

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps one terminal of the core attached and shows its output, reattaching under the same
 * terminal name until the stream ends for good.
 */
internal class Viewer(
    private val core: Core,
    val terminal: String,
    private val history: Int,
    private val resumed: Boolean = false,
    private val entering: Boolean = !resumed,
) {
    internal val size = MutableStateFlow<Size?>(null)
    internal val colors = MutableStateFlow<Colors?>(null)
    internal val focused = MutableStateFlow(false)
    internal val held = MutableStateFlow(false)
    internal val claims = Channel<Unit>(Channel.CONFLATED)

    // Serializes the focus changes sent to the stream.
    internal val focusing = Mutex()
    internal val keys = Channel<ByteArray>(Channel.UNLIMITED)
    internal val heldKeys = AtomicInteger()

    fun resize(cols: Int, rows: Int, cellWidth: Int, cellHeight: Int) {
        size.value = Size(cols, rows, cellWidth, cellHeight)
    }

    fun useColors(bg: String?, fg: String?, cursor: String?) {
        colors.value = Colors(bg, fg, cursor)
    }

    fun focus(on: Boolean) {
        focused.value = on
    }

    fun claim() {
        claims.trySend(Unit)
    }

    fun hold(on: Boolean) {
        held.value = on
    }

    // Input is dropped once more than MAX_HELD_KEYS bytes are waiting to be sent.
    fun write(bytes: ByteArray) {
        // Reserve the bytes before queuing and give them back on refusal; a single write over
        // MAX_HELD_KEYS bytes is always dropped.
        if (heldKeys.addAndGet(bytes.size) > MAX_HELD_KEYS) {
            heldKeys.addAndGet(-bytes.size)
            return
        }
        keys.trySend(bytes)
    }

    /**
     * Attaches once the size has settled and shows the stream, attaching again as a resume
     * whenever the stream closes without a final reason.
     */
    suspend fun run(show: suspend (ByteArray) -> Unit): Ending {
        var history = if (resumed) 0 else history
        var entering = entering
        var resumed = resumed
        try {
            while (true) {
                val first = size.filterNotNull().settled(held).first()
                val display = display(first, colors.value)
                val opened = attach(AttachParams(terminal, first.cols, first.rows, history, display, resumed = resumed))
                val (stream, remote) = when (opened) {
                    is Attached.Open -> opened.stream to opened.terminal
                    is Attached.Ended -> return opened.ending
                }

                // Only the first attachment on entering claims the terminal when its size differs.
                val claim = entering && remote.cols > 0 && (remote.cols != first.cols || remote.rows != first.rows)
                // Reattachments never claim, even if the size differs.
                entering = false
                val ending = try {
                    pump(stream, first, display, claim, show)
                } finally {
                    // Closes the stream even when run is being cancelled.
                    withContext(NonCancellable) { stream.close() }
                }
                // A null ending means the stream closed without a final reason, so attach again.
                if (ending != null) return ending

                // Later attachments resume without asking for history again.
                history = 0
                resumed = true
            }
        } finally {
            // Later writes are refused once run ends, and the key loop of any pump stops.
            keys.close()
        }
    }

    /**
     * Retries while the core is unavailable or an attempt times out, waiting from 200 ms up to
     * five seconds between attempts.
     */
    private suspend fun attach(params: AttachParams): Attached {
        var backoff = 200.milliseconds
        while (true) {
            try {
                val (stream, opened) = withTimeout(10.seconds) { core.attach(params) }
                return Attached.Open(stream, opened)
            } catch (closed: ConnectionClosed) {
                return Attached.Ended(Ending.Disconnected(closed))
            } catch (gone: CoreError) {
                // An empty kind is reported as "gone"; only "unavailable" is retried.
                if (gone.kind != "unavailable") return Attached.Ended(Ending.Gone(CloseReason(if (gone.kind.isEmpty()) "gone" else gone.kind)))
            } catch (timeout: TimeoutCancellationException) {
                // A timed-out attempt is retried like an unavailable core.
            }
            delay(backoff)
            // Waits run 200, 400, 800, 1600, 3200 ms, then 5 s each.
            backoff = (backoff * 2).coerceAtMost(5.seconds)
        }
    }

    /** Shows the stream's output while sending this viewer's input, size and colors to it. */
    private suspend fun pump(stream: Stream, at: Size, sent: Display, claiming: Boolean, show: suspend (ByteArray) -> Unit): Ending? = coroutineScope {
        // The followers send this viewer's input, focus, size, display facts and claims.
        val writer = launch { follow(at, stream, claiming, sent) }
        try {
            showAll(stream, show)
        } finally {
            // Stops every sender once the stream has closed or failed.
            writer.cancel()
        }
    }

    /**
     * Resizes the stream to the given size, focusing it for the resize while this viewer is
     * unfocused.
     */
    internal suspend fun claim(stream: Stream, cols: Int, rows: Int) {
        focusing.withLock {
            val unfocused = !focused.value
            if (unfocused) stream.focus(true)
            stream.resize(cols, rows)
            // Re-checked rather than using unfocused, so a viewer focused during the resize stays
            // focused.
            if (!focused.value) stream.focus(false)
        }
    }

    /**
     * Shows the replay, then the stream's output in frames gathered for up to 16 ms each, until
     * the stream closes or fails.
     */
    private suspend fun showAll(stream: Stream, show: suspend (ByteArray) -> Unit): Ending? {
        var next = gatherReplay(stream, show)
        while (next is Stream.Read.Data) {
            val (frame, following) = gatherFrame(stream, next.bytes)
            show(frame)
            // A null following means the 16 ms window ran out, so the next read waits without
            // limit.
            next = following ?: stream.read()
        }
        return when (val ending = next) {
            is Stream.Read.Closed -> if (ending.reason.final) Ending.Gone(ending.reason) else null
            is Stream.Read.Failed -> Ending.Disconnected(ending.cause)
            is Stream.Read.Data -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Shows the data arriving right after attaching as one frame, reading for at most 300 ms
     * and waiting up to 48 ms for each further read.
     */
    private suspend fun gatherReplay(stream: Stream, show: suspend (ByteArray) -> Unit): Stream.Read {
        var next: Stream.Read? = stream.read()
        // Nothing is shown when the stream ends before any data.
        if (next !is Stream.Read.Data) return next!!
        val out = ByteArrayOutputStream()
        val deadline = System.nanoTime() + REPLAY_MOST_MS * 1_000_000L
        while (next is Stream.Read.Data) {
            out.write(next.bytes)
            // Reading stops at 300 ms even while data keeps coming; a read still pending then is
            // left for the caller.
            next = if (System.nanoTime() < deadline) stream.readWithin(REPLAY_QUIET_MS) else null
        }
        show(out.toByteArray())
        return next ?: stream.read()
    }

    private suspend fun gatherFrame(stream: Stream, first: ByteArray): Pair<ByteArray, Stream.Read?> {
        val out = ByteArrayOutputStream()
        out.write(first)
        val deadline = System.nanoTime() + FRAME_MS * 1_000_000L
        var next: Stream.Read? = null
        while (true) {
            // Rounded down to whole ms and never negative, e.g. 15.7 ms left gives 15.
            val remaining = ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)
            next = stream.readWithin(remaining)
            if (next !is Stream.Read.Data) break
            out.write(next.bytes)
        }
        return out.toByteArray() to next
    }

    // Emits only the values that differ from the one last sent, starting from sent.
    internal fun <T> Flow<T>.changesFrom(sent: T): Flow<T> = flow {
        var last = sent
        this@changesFrom.collect { value ->
            if (value != last) {
                last = value
                emit(value)
            }
        }
    }

    // A lost connection is reported by the reader, so sending just stops.
    internal suspend fun unlessLost(send: suspend () -> Unit) {
        try {
            send()
        } catch (lost: ConnectionClosed) {
        }
    }

    internal fun display(size: Size, colors: Colors?): Display =
        Display(colors?.bg, colors?.fg, colors?.cursor, listOf(size.cellWidth, size.cellHeight))

    private sealed interface Attached {
        class Open(val stream: Stream, val terminal: Terminal) : Attached
        class Ended(val ending: Ending) : Attached
    }

    sealed interface Ending {
        data class Disconnected(val cause: ConnectionClosed) : Ending
        data class Gone(val reason: CloseReason) : Ending
    }

    internal class Colors(val bg: String?, val fg: String?, val cursor: String?)

    internal data class Size(val cols: Int, val rows: Int, val cellWidth: Int, val cellHeight: Int)

    private companion object {
        const val MAX_HELD_KEYS = 65536
    }
}
