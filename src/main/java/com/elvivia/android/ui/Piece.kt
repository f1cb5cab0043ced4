package com.elvivia.android.ui

import com.elvivia.android.chat.Edit
import com.elvivia.android.chat.Entry
import com.elvivia.android.chat.Message

/** One rendered unit of a conversation, tied to the [entry] it came from. */
sealed interface Piece {
    /**
     * Every piece keeps its source entry, so any rendered unit can be traced back to the record it
     * came from.
     */
    val entry: Entry

    /** A message that was sent. */
    class Sent(override val entry: Entry, val message: Message) : Piece

    /** Words shown, split into [parts]. */
    class Said(override val entry: Entry, val parts: List<Shown>) : Piece

    /** A tool call. [chip] defaults to the tool's name; [subagent] is true when
     *  the tool names a subagent. */
    class Call(
        override val entry: Entry,
        val summary: String,
        val outcome: String?,
        val failed: Boolean,
        val output: List<String>,
        val more: Int,
        val chip: String = entry.tool?.name ?: "",
        val task: String? = null,
        val used: String? = null,
        val report: String? = null,
    ) : Piece {
        /**
         * Read from the entry's tool each time, and false when the entry has no tool; chip then
         * defaults to an empty string.
         */
        val subagent: Boolean
            get() = entry.tool?.subagent != null
    }

    /** A completed edit and the [edits] it made. */
    class Changed(
        override val entry: Entry,
        val edits: List<Edit>,
        val failed: Boolean,
        val exited: String?,
    ) : Piece

    /** An event shown as a single [line]. */
    class Event(override val entry: Entry, val line: String) : Piece

    /** A picture. */
    class Picture(override val entry: Entry) : Piece

    /** An entry no other piece draws, such as a thought or a note. */
    class Aside(override val entry: Entry) : Piece
}
