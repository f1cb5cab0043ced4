package com.elvivia.android.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

/** One multiplexed stream on a [Connection]. */
class Stream internal constructor(
  private val connection: Connection,
  val channel: Long,
) {
  /** What one read of the stream returned. */
  sealed interface Read {
    /** Payload bytes. */
    class Data(val bytes: ByteArray) : Read
    /** The peer closed the stream. */
    data class Closed(val reason: CloseReason) : Read
    /** The connection itself went away under the stream. */
    data class Failed(val cause: ConnectionClosed) : Read
  }

  /** Incoming frames, unbounded. */
  private val inbox = Channel<Read>(Channel.UNLIMITED)
  /** Data bytes queued in [inbox] but not yet consumed. */
  private val buffered = AtomicLong(0)

  /** Bytes consumed but not yet granted back as credit. */
  private var credit = 0
  /** After Closed/Failed every read returns that instead of waiting. */
  private var end: Read? = null
  private val ended = AtomicBoolean(false)
  private val closing = AtomicBoolean(false)

  internal fun frame(kind: Kind, payload: ByteArray) {
    when (kind) {
      Kind.Data -> {
        // Counted before queuing, so the decrement in took() never drives the count below zero.
        buffered.addAndGet(payload.size.toLong())
        inbox.trySend(Read.Data(payload))
      }
      Kind.Close -> {
        // Set before Closed is queued, so data read after this point grants no credit.
        ended.set(true)
        val reason = if (payload.isEmpty()) CloseReason()
        else runCatching {
          wire.decodeFromJsonElement(CloseReason.serializer(), wire.parseToJsonElement(payload.decodeToString()))
        }
          .getOrDefault(CloseReason())
        inbox.trySend(Read.Closed(reason))
      }
      else -> Unit
    }
  }

  internal fun fail(cause: ConnectionClosed) {
    ended.set(true)
    inbox.trySend(Read.Failed(cause))
  }

  /** Next frame, suspending until one arrives; terminal outcomes keep repeating. */
  suspend fun read(): Read = end ?: took(inbox.receive())

  /** Next frame within [millis]; null when nothing arrived, nothing consumed. */
  suspend fun readWithin(millis: Long): Read? {
    end?.let { return it }
    var waited = 0L
    while (true) {
      inbox.tryReceive().getOrNull()?.let { frame -> return took(frame) }
      // Only the sleeps are counted: with millis = 20 the inbox is checked at 0, 8, 16 and 24 ms
      // before null.
      if (waited >= millis) return null
      delay(POLL_MS)
      waited += POLL_MS
    }
  }

  /**
   * Credit accounting on every consumed frame: the consumed bytes are granted
   * back once a batch is reached or the backlog drains, unless the stream has ended.
   * A terminal frame is remembered for later reads.
   */
  private suspend fun took(frame: Read): Read {
    // A terminal frame is kept in end, so later reads return it without touching the inbox.
    if (frame !is Read.Data) return frame.also { end = it }
    credit += frame.bytes.size
    val stillBuffered = buffered.addAndGet(-frame.bytes.size.toLong())
    // Grant once 32768 bytes (CREDIT_BATCH) have been consumed or no data remains queued; after a
    // close or failure nothing is granted.
    if ((credit >= CREDIT_BATCH || stillBuffered == 0L) && !ended.get()) {
      val grant = credit
      credit = 0
      // A failed credit send is ignored; credit is already reset, so those bytes are never granted
      // again.
      runCatching { connection.send(channel, Kind.Credit, le32(grant)) }
    }
    return frame
  }

  /** Sends raw bytes on the stream. */
  suspend fun write(bytes: ByteArray) = connection.send(channel, Kind.Data, bytes)

  /** Viewport size in cells, as two little-endian shorts. */
  suspend fun resize(cols: Int, rows: Int) {
    // toShort keeps only the low 16 bits, so sizes above 32767 wrap.
    val payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
      .putShort(cols.toShort()).putShort(rows.toShort()).array()
    connection.send(channel, Kind.Resize, payload)
  }

  /** Focus on/off as a single byte. */
  suspend fun focus(on: Boolean) = connection.send(channel, Kind.Focus, byteArrayOf(if (on) 1 else 0))

  /** Publishes this device's display facts as JSON. */
  suspend fun facts(display: Display) {
    val payload = wire.encodeToString(Display.serializer(), display).toByteArray()
    connection.send(channel, Kind.Facts, payload)
  }

  /** Close from our side; a no-op once the stream has ended or a close was already sent. */
  suspend fun close() {
    // compareAndSet lets only one caller send Close, even when calls race.
    if (!ended.get() && closing.compareAndSet(false, true)) connection.send(channel, Kind.Close)
  }

  /**
   * Example: 32768 becomes bytes 00 80 00 00.
   */
  private fun le32(n: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()

  private companion object {
    /** Consumed bytes granted back at once. */
    const val CREDIT_BATCH = 32 * 1024
    /** Data-poll cadence in milliseconds. */
    const val POLL_MS = 8L
  }
}
