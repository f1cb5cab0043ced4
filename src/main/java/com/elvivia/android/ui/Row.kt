package com.elvivia.android.ui

import com.elvivia.android.chat.Entry
import com.elvivia.android.chat.FileChange
import com.elvivia.android.chat.Step
import com.elvivia.android.chat.Turn

/**
 * Everything a list draws.
 */
sealed interface Row {
    /**
     * Keys must be distinct within one list; the prefixes keep rows built from the same entry or
     * step apart.
     */
    val key: String

    /** A row that can be opened and closed. */
    sealed interface Opens : Row {
        val open: Boolean
    }

    /**
     * User, Answer and Waited all key on the bare entry id, so two of them for the same entry
     * would collide.
     */
    class User(val sent: Piece.Sent) : Row { override val key get() = sent.entry.id }
    class Answer(val said: Piece.Said) : Row { override val key get() = said.entry.id }
    class Event(val event: Piece.Event) : Row { override val key get() = "event:${event.entry.id}" }

    /** One tool call, open or folded. */
    class Call(val call: Piece.Call, override val open: Boolean) : Opens, Row {
        override val key get() = keyOf(call)
    }

    /** One edit; the change shows once opened. */
    class Edit(val changed: Piece.Changed, override val open: Boolean) : Opens, Row {
        /**
         * Shares the "call:" key with Call, so a piece keys the same whether drawn as a Call or an
         * Edit.
         */
        override val key get() = keyOf(changed)
    }

    /** A folded turn, summed up in [line]. */
    class Fold(turn: Turn, val line: String, override val open: Boolean) : Opens, Row {
        /**
         * Computed once here, since the turn itself is not kept.
         */
        override val key = keyOf(turn)
    }

    /** The waiting, and whatever had piled up behind it. */
    class Waited(val piece: Piece) : Row { override val key get() = piece.entry.id }

    /**
     * A step's line. Its thought shows only while the step is closed.
     */
    class StepLine(val view: StepView, val running: Boolean, override val open: Boolean) : Opens, Row {
        override val key get() = keyOf(view.step)
        val thought get() = view.step.thought.takeUnless { open }

        /** Whether the step's kind has a body to open. */
        val opens get() = view.step.kind in withBody
    }

    /** The files changed in a turn. */
    class Changes(turn: String, val files: List<FileChange>) : Row {
        override val key = "changes:$turn"
    }

    class Cut(turn: String) : Row { override val key = "cut:$turn" }

    /**
     * The "body:" prefix keeps it apart from its own StepLine, which keys on the same step.
     */
    class StepBody(val view: StepView) : Row { override val key get() = "body:${view.step.key}" }

    /** An image entry. */
    class Image(val entry: Entry) : Row { override val key get() = "image:${entry.id}" }

    /** The live row while a turn is in progress. */
    data object Live : Row { override val key = "live" }

    companion object {
        fun keyOf(turn: Turn) = "fold:${turn.key}"
        fun keyOf(step: Step) = "step:${step.key}"
        fun keyOf(piece: Piece) = "call:${piece.entry.id}"
    }
}
