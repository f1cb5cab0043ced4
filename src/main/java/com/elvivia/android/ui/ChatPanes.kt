package com.elvivia.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.edit
import com.elvivia.android.arrangement.programOf
import com.elvivia.android.chat.Setup
import com.elvivia.android.chat.decoderOf
import com.elvivia.android.chat.holds
import com.elvivia.android.chat.tokenCount
import com.elvivia.android.core.LABEL_TRANSCRIPT
import com.elvivia.android.core.Terminal

/**
 * The chat pane's choice in memory — which terminals hold a chat rather than
 * the terminal. Every change is handed to [keep].
 */
class ChatPanes(kept: Set<String>, private val keep: (Set<String>) -> Unit) {
    /**
     * Held as Compose state and always replaced whole, never mutated, so readers of showsChat
     * recompose on each change.
     */
    private var chosen by mutableStateOf(kept)

    /** Whether [terminal] is shown as a chat; never unless [labelled]. */
    fun showsChat(terminal: Terminal, labelled: Boolean): Boolean = labelled && keyOf(terminal) in chosen

    /** Remember that [terminal] holds a chat (or the terminal, again). */
    fun show(terminal: Terminal, chat: Boolean) {
        val key = keyOf(terminal)
        if ((key in chosen) == chat) return
        change(if (chat) chosen + key else chosen - key)
    }

    /** Drop the choice of every terminal that is no longer live. */
    fun keepOnly(live: Collection<Terminal>) = change(chosen intersect live.mapTo(HashSet(), ::keyOf))

    private fun change(to: Set<String>) {
        // keepOnly builds a new set even when nothing is dropped. An equal set skips both the
        // write and keep.
        if (to == chosen) return
        chosen = to
        keep(to)
    }

    /** A terminal's key: its address and creation time. */
    private fun keyOf(t: Terminal) = "${t.address} ${t.createdMs}"
}

val LocalChatFolds = staticCompositionLocalOf { ChatFolds() }
val LocalChatSetups = staticCompositionLocalOf { ChatSetups() }

/** The chat a terminal's agent keeps: the record its transcript label names, read with its
 *  program's decoder, or null when the label is missing or the decoder does not hold the path. */
fun chatOf(t: Terminal): ChatSource? {
    val path = t.labels[LABEL_TRANSCRIPT] ?: return null
    val decoder = decoderOf(programOf(t)) ?: return null
    return if (decoder.holds(path)) ChatSource(path, decoder) else null
}

/** Keys a terminal's chat by the terminal's address and the chat's path. */
fun foldsKey(t: Terminal, source: ChatSource): String = "${t.address} ${source.path}"

@Composable
fun collapseItem(t: Terminal?, shows: Boolean): Pair<String, () -> Unit>? {
    if (t == null) return null
    val source = chatOf(t)?.takeIf { shows } ?: return null
    val folds = LocalChatFolds.current
    val key = foldsKey(t, source)
    val collapsed = folds.get(key).collapsed
    val label = if (collapsed) "Expand all" else "Collapse all"
    // Keyed on collapsed so the click sets every fold to the opposite of the state the label
    // shows.
    val act: () -> Unit = remember(folds, key, collapsed) { { folds.change(key) { fold -> fold.all(!collapsed) } } }
    return label to act
}

/** The status line for a terminal's chat: model, effort and how much of its
 *  context window is in use. */
@Composable
fun setupItem(t: Terminal?, shows: Boolean): String? {
    if (t == null) return null
    val source = chatOf(t)?.takeIf { shows } ?: return null
    val setup = LocalChatSetups.current[foldsKey(t, source)] ?: return null
    return setupLine(setup)
}

fun setupLine(setup: Setup): String? {
    val context = setup.context?.let {
        val left = "${tokenCount(it.tokens)} context"
        // Rounds to the nearest percent: 1,500 tokens of a 200,000 window gives (150,000 +
        // 100,000) / 200,000 = 1%. 100L keeps the product in Long; a missing or zero window drops
        // the percent.
        val fill = it.window?.takeIf { w -> w > 0 }?.let { w -> "${(it.tokens * 100L + w / 2) / w}%" }
        listOfNotNull(left, fill).joinToString(" · ")
    }
    // Null rather than an empty string, so no blank status line is shown.
    return listOfNotNull(setup.model, setup.effort, context).joinToString(" · ").ifEmpty { null }
}

/** The open chat panes for [machine]: persisted in SharedPreferences where the
 *  page keeps its place and there is no scene, otherwise held in memory only. */
@Composable
fun rememberChatPanes(machine: String): ChatPanes {
    val context = LocalContext.current
    val scene = LocalScene.current
    return remember(machine) {
        // Not persisted: starts empty and the save callback does nothing.
        if (!keepsPlace(machine) || scene != null) ChatPanes(emptySet()) {}
        else {
            val store = context.getSharedPreferences("chatPanes", Context.MODE_PRIVATE)
            // Copied, because the set SharedPreferences returns must not be modified.
            ChatPanes(store.getStringSet(machine, null)?.toSet().orEmpty()) { new ->
                store.edit { putStringSet(machine, new) }
            }
        }
    }
}
