package com.elvivia.android.app

import com.elvivia.android.core.Event
import com.elvivia.android.core.Foreground
import com.elvivia.android.core.Terminal
import com.elvivia.android.core.wire
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The live-update fold: one [Event] applied to the terminals keyed by address.
 * Every [Event] variant folds; an unreadable payload keeps the prior. Pure, no Android
 * imports. [now] is injectable so the status-clock stamp is deterministic. */
fun Map<String, Terminal>.after(event: Event, now: Long = System.currentTimeMillis()): Map<String, Terminal> =
    when (event) {
        // The full wire list, keyed by address, replaces whatever was held.
        is Event.Missed -> event.terminals.associateBy { it.address }
        is Event.Change -> when (event.type) {
            "removed" -> this - event.terminal
            "restarted", "created" -> event.data?.let { data ->
                runCatching { wire.decodeFromJsonElement(Terminal.serializer(), data) }.getOrNull()?.let { this + (it.address to it) }
            } ?: this
            else -> {
                // An event for an address not held is dropped, and the same map comes back.
                val prior = this[event.terminal] ?: return this
                val folded = when (event.type) {
                    // Only the status fields fold here. The clock keeps its stamp while the
                    // state word holds; otherwise it restarts at [now].
                    "status" -> {
                        val change = event.data
                            ?.let { runCatching { wire.decodeFromJsonElement(StatusChange.serializer(), it) }.getOrNull() }
                            ?: return this
                        // The clock carries over only when a stamp already exists and the new
                        // state equals the prior word. With word "running" and statusMs 1000, a
                        // "running" status keeps 1000, while "blocked" restamps to now.
                        val keepsClock = prior.statusMs != null && change.status?.state == prior.word
                        prior.copy(
                            status = change.status,
                            statusMs = if (keepsClock) prior.statusMs else now,
                            reported = change.reported,
                        )
                    }
                    "finished" -> prior.merged(event.data).copy(state = "finished", status = null)
                    "foreground" -> prior.copy(
                        foreground = runCatching { wire.decodeFromJsonElement(Foreground.serializer().nullable, event.data ?: JsonNull) }.getOrNull(),
                    )
                    "labels" -> prior.copy(labels = emptyMap()).merged(event.data)
                    // Only the `turn` field of the payload folds.
                    "turn" -> (event.data as? JsonObject)?.get("turn")
                        ?.let { prior.merged(JsonObject(mapOf("turn" to it))) } ?: prior
                    "lost" -> prior.merged(event.data)
                    // keep / size / title overlay the payload as is.
                    "keep", "size", "title" -> prior.merged(event.data)
                    else -> return this
                }
                // The entry is keyed by the prior address, so a payload that carries another
                // address cannot move or duplicate the entry.
                this + (prior.address to folded)
            }
        }
    }

/** Stamp the record's status time onto the held terminal. Returns the SAME map when
 * nothing changes, so an unchanged record doesn't force a redraw. */
fun Map<String, Terminal>.timed(record: Terminal): Map<String, Terminal> {
    // A record for an address not held leaves the map untouched.
    val current = this[record.address] ?: return this
    // Only stamp while the record's word still matches the held one.
    if (record.statusMs == null || record.word != current.word) return this
    return this + (current.address to current.copy(statusMs = record.statusMs))
}

/** Fold a wire payload into a terminal: `{...prior, ...data}` (a shallow overlay), then
 * re-read as a full [Terminal]. A malformed payload returns the record unchanged —
 * merging never throws. */
private fun Terminal.merged(data: JsonElement?): Terminal {
    // A null, array or primitive payload has nothing to overlay.
    val obj = data as? JsonObject ?: return this
    // A merged object that no longer decodes as a Terminal, such as one with a mistyped field,
    // yields the record unchanged.
    return runCatching {
        // Payload keys win, and nested values are replaced whole. For example,
        // {"title":"a","turn":1} overlaid with {"title":"b"} gives {"title":"b","turn":1}.
        val overlaid = JsonObject(wire.encodeToJsonElement(Terminal.serializer(), this).jsonObject + obj)
        wire.decodeFromJsonElement(Terminal.serializer(), overlaid)
    }.getOrDefault(this)
}
