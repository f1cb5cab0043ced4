package com.elvivia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvivia.android.app.AppModel
import com.elvivia.android.arrangement.AgentState
import com.elvivia.android.arrangement.Decision
import com.elvivia.android.arrangement.Doing
import com.elvivia.android.arrangement.agentWord
import com.elvivia.android.arrangement.programOf
import com.elvivia.android.arrangement.sender
import com.elvivia.android.arrangement.stateOf
import com.elvivia.android.chat.FileChange
import com.elvivia.android.chat.Gone
import com.elvivia.android.chat.OpenRecord
import com.elvivia.android.chat.Skill
import com.elvivia.android.chat.Suggest
import com.elvivia.android.chat.Vantage
import com.elvivia.android.chat.follow
import com.elvivia.android.chat.liveNumbers
import com.elvivia.android.chat.liveWords
import com.elvivia.android.core.Terminal
import com.elvivia.android.core.folder
import com.elvivia.android.preview.previewOf

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.time.Duration.Companion.seconds

/**
 * A terminal's agent as a conversation: the turns of its record, newest at the bottom, what it is
 * doing now, and under them the composer, or its question when it asks one.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChatPane(
    model: AppModel,
    terminal: Terminal,
    source: ChatSource,
    needs: PaneNeeds,
    decision: Decision?,
    held: Boolean,
    onFile: (String) -> Unit,
    onToBottom: (ToBottomOffer?) -> Unit,
    onDrawn: () -> Unit,
) {
    val key = foldsKey(terminal, source)
    val allFolds = LocalChatFolds.current
    val setups = LocalChatSetups.current
    val previews = LocalPreviews.current
    val ink = textInk(LocalTokens.current)
    val home by produceState<String?>(null, terminal.address) { value = runCatching { loadTerminalHome(model, terminal) }.getOrNull() }
    val seen = Vantage(terminal.folder, home.orEmpty())
    val makeViews = remember(key, seen, ink) { TurnViewMaker(seen, ink) }
    val turns = remember(key) { mutableStateOf(Turns(emptyList(), null)) }
    val record = remember(key) { OpenRecord(model.tail(terminal, source.path), source.decoder) }
    val latestNeeds by rememberUpdatedState(needs)
    LaunchedEffect(record, makeViews) {
        // A failure is said once, until a read succeeds again.
        var failing = false
        try {
            record.follow(1.seconds, idle = { delay(1.seconds) }, shown = chatViewPublishAction(makeViews, setups, key, record, turns)) { e ->
                if (e != null && !failing) latestNeeds.onFailed("The conversation could not be read: ${e.message}")
                failing = e != null
            }
        } catch (_: Gone) {
            latestNeeds.onFailed("The conversation is gone")
        }
    }
    DisposableEffect(allFolds, key) { ForgetFoldOnDispose(allFolds, key) }
    DisposableEffect(setups, key) { ForgetSetupOnDispose(setups, key) }

    val state = stateOf(terminal)
    val working = state == AgentState.Working
    // A question asked stops the work, not the turn.
    val inTurn = working || state == AgentState.Blocked
    val atWork = rememberUpdatedState(working)
    val doing = remember(key) { mutableStateOf<Doing?>(null) }
    LaunchedEffect(terminal.address) { followDoingWhileAtWork(atWork, model, terminal, doing) }

    val views = turns.value
    val folds = allFolds[key]
    val time = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    val rows = remember(views, folds, inTurn, decision != null) {
        rowsOf(views.views, folds, inTurn, decision != null) { time.format(Date(it)) }
    }
    if (views.views.isNotEmpty()) LaunchedEffect(Unit) { onDrawn() }
    var changes by remember(key) { mutableStateOf<Pair<List<FileChange>, Int>?>(null) }
    val item = ChatMessageItem(
        rows.asReversed(), gapsOf(rows), rows,
        senderOf = { it.sender(needs.terminals).orEmpty() },
        toggle = { row -> allFolds.change(key) { it.toggle(row) } },
        seen = seen,
        onDiff = { needs.onDiff(terminal.address) },
        program = agentWord(programOf(terminal)),
        fileOf = { previewOf(terminal, it) },
        liveLine = {
            val last = views.views.lastOrNull()?.turn?.takeIf { !it.finished(working) }
            LiveLine(liveWords(doing.value, last, terminal.status?.msg), liveNumbers(doing.value, terminal.statusMs, needs.clock.value), working)
        },
        onChanges = { files, first -> changes = files to first },
        previews = previews ?: return,
    )

    val list = rememberLazyListState()
    val sticky = remember(key) { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(list) { MessagesInteractionWatcher(list, sticky).collect() }
    LaunchedEffect(list) { ScrollNearTopWatcher(list, 40, sticky).collect() }
    LaunchedEffect(rows.size) { StickyScroller(list, sticky).scroll() }
    // Away from the latest, the page offers the way back to it.
    if (!sticky.value) DisposableEffect(onToBottom) {
        onToBottom(ToBottomOffer(false) { scope.launch { sticky.value = true; ScrollToLatest(list).scroll() } })
        ChatDisposeToBottom(onToBottom)
    }
    val keyboardUp = rememberUpdatedState(WindowInsets.isImeVisible)
    val keyboard = LocalSoftwareKeyboardController.current
    val hiding = remember(keyboard) { KeyboardHidingScrollConnection(keyboard, keyboardUp) }
    val earlier = remember(record, makeViews) { EarlierTurnsLoader(record, makeViews, setups, key, turns) }
    val links = rememberFileLinks(onFile)

    Column(Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalUriHandler provides links) {
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().nestedScroll(hiding),
                list,
                contentPadding = PaddingValues(start = 12.dp, end = 16.dp, top = 8.dp, bottom = 12.dp),
                reverseLayout = true,
            ) {
                items(item.items.size, { item.items[it].key }, ChatMessageContentType(item.items)) { item(this, it) }
                views.earlierCount?.let { n ->
                    item("earlier") {
                        Text(
                            if (n == 1) "Show 1 earlier turn" else "Show $n earlier turns",
                            Modifier.fillMaxWidth().clickable { scope.launch { with(earlier) { load() } } }.padding(vertical = 12.dp),
                            color = LocalTokens.current.accentInk, fontSize = ChatType.ROW.sp,
                        )
                    }
                }
            }
        }
        if (decision != null) QuestionCard(decision, held) { model.press(terminal.address, decision, it) }
        else Composer(model, terminal) { sticky.value = true; scope.launch { ScrollToLatest(list).scroll() } }
    }
    changes?.let { (files, first) ->
        // A changed file is shown as text, whatever its kind.
        ChangesSheet(files, first, seen, { previewOf(terminal, it).copy(anyFile = true) }) { changes = null }
    }
}

/** The box a message is written in, with `@` file and `/` skill suggestions above it. */
@Composable
private fun Composer(model: AppModel, terminal: Terminal, onSent: () -> Unit) {
    val tokens = LocalTokens.current
    val scope = rememberCoroutineScope()
    val draft = remember(terminal.address) { mutableStateOf(TextFieldValue()) }
    val files = remember(terminal.address) { mutableStateOf<List<String>?>(null) }
    val skills = remember(terminal.address) { mutableStateOf<List<Skill>?>(null) }
    val fetching = remember(terminal.address) { mutableSetOf<Suggest.Kind>() }
    val word = Suggest.word(draft.value.text, draft.value.selection.start)
    word?.kind?.let { kind ->
        LaunchedEffect(kind) { if (fetching.add(kind)) fetchSuggested(kind, model, terminal, files, skills, fetching) }
    }
    Column(Modifier.fillMaxWidth().background(tokens.phoneCard)) {
        suggestRows(word, files, skills)?.forEach { row ->
            Row(
                Modifier.fillMaxWidth().clickable {
                    val taken = Suggest.take(row.takes, word!!.at, draft.value.text)
                    draft.value = TextFieldValue(taken.text, TextRange(taken.caret))
                }.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(row.title, color = tokens.text, fontSize = ChatType.ROW.sp, maxLines = 1)
                row.sub?.let { Text(it, color = tokens.tertiary, fontSize = ChatType.ROW.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(tokens.hover).padding(horizontal = 14.dp, vertical = 9.dp)) {
                if (draft.value.text.isEmpty()) Text("Message", color = tokens.tertiary, fontSize = ChatType.PROSE.sp)
                BasicTextField(
                    draft.value, { draft.value = it },
                    Modifier.fillMaxWidth().semantics { contentDescription = "Message" },
                    textStyle = TextStyle(color = tokens.text, fontSize = ChatType.PROSE.sp),
                    cursorBrush = SolidColor(tokens.accent),
                    maxLines = 6,
                )
            }
            val said = draft.value.text
            if (said.isNotBlank()) RoundButton(Glyphs.send, "Send", 36.dp, iconSize = 18.dp) {
                scope.launch { sendSaidAndClearDraft(onSent, model, terminal, said, null, draft) }
            }
        }
    }
}
