package com.elvivia.android.core

import kotlinx.serialization.json.JsonElement

/** Either a change of one terminal, or a notice that events were missed. */
sealed interface Event {
    val seq: Long

    /**
     * data is nullable, so a change may carry no payload.
     */
    data class Change(
        override val seq: Long,
        val type: String,
        val terminal: String,
        val data: JsonElement?,
    ) : Event

    data class Missed(override val seq: Long, val terminals: List<Terminal>) : Event
}
