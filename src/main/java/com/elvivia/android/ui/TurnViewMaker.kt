package com.elvivia.android.ui

import com.elvivia.android.chat.Entry
import com.elvivia.android.chat.Entry.Kind as K
import com.elvivia.android.chat.Message
import com.elvivia.android.chat.Turn
import com.elvivia.android.chat.Vantage
import com.elvivia.android.chat.editsOf
import com.elvivia.android.chat.eventLine
import com.elvivia.android.chat.failed
import com.elvivia.android.chat.summaryOf
import java.util.IdentityHashMap

/**
 * Builds [Turns] from the core turns, reusing the [Piece]s and [TurnView]s of
 * the previous call wherever they still draw the same.
 *
 * Each [Entry] keeps the piece made for it in the previous call, and each
 * [Turn] keeps its [TurnView] as long as the turn [drawsAs] the earlier one.
 * Only what was used in the latest call is remembered for the next.
 */
internal class TurnViewMaker(
    private val seen: Vantage,
    private val ink: Ink,
) {
    /**
     * Keyed by identity, so a piece is reused only for the very same Entry object; an equal but
     * new entry gets a fresh piece.
     */
    private var made = IdentityHashMap<Entry, Piece>()
    private var views = HashMap<String, TurnView>()

    operator fun invoke(turns: List<Turn>, earlierCount: Int?): Turns {
        val kept = IdentityHashMap<Entry, Piece>()
        val viewsOf = HashMap<String, TurnView>()
        val drawn = turns.map { turn ->
            val earlier = views[turn.key]
            val view = when {
                earlier == null -> assemble(turn, emptyList(), kept)
                earlier.turn.drawsAs(turn) -> earlier.also {
                    // A reused view's pieces must go into kept too, or the next call would have
                    // lost them and made them again.
                    keep(kept, listOfNotNull(it.message, it.answer) +
                        it.steps.flatMap { s -> s.pieces } + it.events + it.closing)
                }
                else -> assemble(turn, earlier.steps, kept)
            }
            viewsOf[turn.key] = view
            view
        }
        // Swapping in the maps built here drops everything this call didn't use.
        made = kept
        this.views = viewsOf
        return Turns(drawn, earlierCount)
    }

    /**
     * This turn's entries piece for piece. A step view from [earlier] with the
     * same key is reused while its step still [drawsAs] the current one.
     */
    private fun assemble(
        turn: Turn,
        earlier: List<StepView>,
        kept: IdentityHashMap<Entry, Piece>,
    ): TurnView {
        // earlier step views by their step's key
        val earlierByKey = LinkedHashMap<String, StepView>(
            maxOf(16, (earlier.size / 0.75f + 1f).toInt()))
        for (stepView in earlier) {
            // If two earlier steps share a key, the later one wins.
            earlierByKey[stepView.step.key] = stepView
        }

        // Recording into kept is what carries the piece over to the next call.
        fun pieceFor(entry: Entry) = (made[entry] ?: make(entry)).also { kept[entry] = it }

        // The casts expect the message to make a Sent, the answer a Said, and events and closing
        // an Event; any other piece throws ClassCastException.
        return TurnView(
            turn = turn,
            message = turn.message?.let { pieceFor(it) as Piece.Sent },
            steps = turn.steps.map { current ->
                earlierByKey[current.key]
                    ?.takeIf { it.step.drawsAs(current) }
                    ?.also { keep(kept, it.pieces) }
                    ?: StepView(current, current.entries.map(::pieceFor))
            },
            events = turn.events.map { pieceFor(it.entry) as Piece.Event },
            answer = turn.answer?.let { pieceFor(it) as Piece.Said },
            closing = turn.closing.map { pieceFor(it) as Piece.Event },
        )
    }

    private fun keep(kept: IdentityHashMap<Entry, Piece>, pieces: List<Piece>) {
        pieces.forEach { kept[it.entry] = it }
    }

    /** The piece that draws [e] on its own. */
    private fun make(e: Entry): Piece {
        if (e.kind == K.User) return Piece.Sent(e, Message.of(e.text))
        if (e.kind == K.Image) return Piece.Picture(e)
        // Checked before tool, so an entry with both draws as an event.
        e.event?.let { return Piece.Event(e, eventLine(it)) }
        e.tool?.let { tool ->
            val edits = editsOf(tool)
            if (edits.isNotEmpty()) return Piece.Changed(e, edits, failed(tool), exited(tool))
            return callOf(e, tool, summaryOf(tool, seen))
        }
        return if (e.kind == K.Assistant) Piece.Said(e, shown(e.text, ink))
        else Piece.Aside(e)
    }
}
