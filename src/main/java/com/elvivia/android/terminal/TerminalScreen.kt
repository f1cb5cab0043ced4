/*
 * Shows one Termux TerminalView for a terminal address inside Compose. It gets the view, its
 * client and its session link from a store entry, passing a factory that builds them. On every
 * composition it pushes the current callbacks into the client and syncs theme colours and text
 * size into the shared scheme, the emulator and the view. It runs the session against the core
 * flow until it returns a close reason. It measures the view at a kept rest size plus the room
 * above, then pins a to-bottom button in the pane, hands it to the caller, or shows a "New output"
 * pill.
 */
package com.elvivia.android.terminal

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.elvivia.android.R
import com.elvivia.android.core.CloseReason
import com.elvivia.android.core.Core
import com.elvivia.android.ui.Glyphs
import com.elvivia.android.ui.OpenLink
import com.elvivia.android.ui.Pill
import com.elvivia.android.ui.ToBottom
import com.elvivia.android.ui.LocalLookTerminal
import com.elvivia.android.ui.LocalTokens
import com.elvivia.android.ui.ToBottomOffer
import com.termux.terminal.TerminalColorScheme
import com.termux.terminal.TerminalColors
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TextStyle
import com.termux.view.FingerMemory
import com.termux.view.TerminalView
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Kept for the life of the process and keyed by address, so a view rebuilt for the same address
 * gets the same FingerMemory back; entries are only added here.
 */
private val fingerMemories = mutableMapOf<String, FingerMemory>()

/**
 * For example, "Claude-Code" lowercases to a "claude" prefix and gives 1.0, while null or "bash"
 * gives 3.0; the value seeds a new address's FingerMemory.
 */
fun firstRowsPerStep(agent: String?): Double =
    if (agent?.lowercase()?.startsWith("claude") == true) 1.0 else 3.0

/**
 * Keeps one stored terminal shown for address, re-syncs callbacks, colours, size and focus into
 * it, and reports the session's close reason through onEnded once its run returns.
 */
@Composable
fun TerminalScreen(
    address: String,
    cores: StateFlow<Core?>,
    focused: Boolean,
    keys: KeyTarget,
    onTap: () -> Unit,
    onEnded: (CloseReason) -> Unit,
    onUnsent: () -> Unit,
    modifier: Modifier = Modifier,
    agent: String? = null,
    created: Long = 0,
    covered: Int = 0,
    hidden: Boolean = false,
    room: PaneRoom? = null,
    onToBottom: (ToBottomOffer?) -> Unit = {},
    onDrawn: () -> Unit = {},
    onFile: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val store = LocalTerminals.current
    // Holds a URL the client asked to open; OpenLink clears it back to null when dismissed, and a
    // new address starts empty.
    val link = remember(address) { mutableStateOf<String?>(null) }
    val entry = remember(store, address) { store.show(address) { storedTerminal(context, address, agent, created) } }
    DisposableEffect(store, address) { AddressLeaveRelease(store, address) }
    val client = entry.client
    val session = entry.link
    val view = entry.view
    // The client and long-running effects call these wrappers, so they see the latest callbacks
    // and agent without restarting.
    val latestDrawn by rememberUpdatedState(onDrawn)
    val latestEnded by rememberUpdatedState(onEnded)
    val latestAgent by rememberUpdatedState(agent)
    // Runs after every successful composition, so the client always holds this composition's
    // parameters.
    SideEffect {
        client.keys = keys
        client.tapped = onTap
        client.unsent = onUnsent
        client.drawn = { latestDrawn() }
        client.opens = { link.value = it }
        client.files = onFile
        client.agent = agent
        client.room = room
    }
    // An entry shown again may already have output, so drawn is reported once per client without
    // waiting for new output.
    LaunchedEffect(client) { if (client.hadOutput) latestDrawn() }

    val skin = LocalLookTerminal.current
    val tokens = LocalTokens.current
    // Repaint the shared default scheme from the theme: 256 foreground, 257 background, 258 cursor.
    val cursor = skin?.cursor ?: tokens.accent.toArgb()
    // This mutates the process-wide default scheme during composition, and each index from 0
    // upwards is overwritten by the skin palette or the stock 16 colours.
    TerminalColors.COLOR_SCHEME.mDefaultColors.apply {
        set(TextStyle.COLOR_BACKGROUND, tokens.terminalBackground.toArgb())
        set(TextStyle.COLOR_FOREGROUND, tokens.terminalText.toArgb())
        set(TextStyle.COLOR_CURSOR, cursor)
        (skin?.palette ?: TERMUX_PALETTE).forEachIndexed { index, color -> this[index] = color }
    }
    val size = px(context, TerminalSize.of(context))
    LaunchedEffect(view, size) {
        // storedTerminal already recorded the size it applied, so a re-shown view is only resized
        // when the size really changed.
        if (entry.textPixels != size) {
            entry.textPixels = size
            view.setTextSize(size)
        }
    }
    LaunchedEffect(session, tokens, skin) {
        session.colors = Triple(hex(tokens.terminalBackground), hex(tokens.terminalText), hex(Color(cursor)))
        view.setBackgroundColor(tokens.terminalBackground.toArgb())
        view.mSelectionColor = tokens.terminalSelection.toArgb()
        // Reset the emulator's palette, foreground, background and cursor so they take the new defaults.
        session.emulator?.mColors?.let { colors -> (0..15).plus(listOf(TextStyle.COLOR_BACKGROUND, TextStyle.COLOR_FOREGROUND, TextStyle.COLOR_CURSOR)).forEach { colors.reset(it) } }
        view.invalidate()
    }
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Focus only counts while the screen is RESUMED, so going to the background drops the hold and
    // ends any finger gesture.
    val held = focused && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    LaunchedEffect(view, held) { if (!held) view.endFinger() }
    LaunchedEffect(session, held) {
        session.focus(held)
        if (held) {
            // Key input is routed to this view only while it is held.
            keys.view = view
            view.requestFocus()
        }
    }
    DisposableEffect(session, keys) {
        // Only clears the target if it still points at this view, so a pane that took the keys
        // since is left alone.
        onDispose { if (keys.view === view) keys.view = null }
    }
    val gesture = LocalGesture.current
    LaunchedEffect(session, gesture) {
        // snapshotFlow emits each time gesture.on changes, and the view and session follow it.
        snapshotFlow { gesture.on }.collect { on ->
            view.setGesture(on)
            if (!on) view.endFinger()
            session.hold(on)
        }
    }
    // Keyed on session, so the run starts once per session and its close reason goes to the latest
    // onEnded.
    LaunchedEffect(session) { latestEnded(session.run(cores)) }
    BoxWithConstraints(modifier.clipToBounds()) {
        val reach = room?.above ?: 0
        // For example, maxHeight 1000 with 120 above gives a pane height of 880.
        val pane = IntSize(constraints.maxWidth, constraints.maxHeight - reach)
        // restSize keeps the stored size while the width is unchanged, so a shrinking pane does
        // not shrink the view.
        val fit = restSize(entry.kept, pane)
        SideEffect { entry.kept = fit }
        LaunchedEffect(fit, pane) { keepRest(fit, pane, entry) }
        // The visible height excludes the covered bottom; 880 with 300 covered gives 580, and it
        // never goes below 0.
        client.visible = (pane.height - covered).coerceAtLeast(0)
        client.rest = fit.height
        SideEffect { client.place() }

        // The view is measured taller by the reach so it extends under the room above the pane.
        key(address) {
            // The same view may still sit in another parent, so the factory detaches it first;
            // key(address) forces a fresh AndroidView when the address changes.
            AndroidView(
                factory = { (view.parent as? ViewGroup)?.removeView(view); view },
                update = { it.visibility = if (hidden) View.INVISIBLE else View.VISIBLE; it.setRoom(reach, room != null && room.open) },
                modifier = Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(
                        Constraints.fixed(fit.width, fit.height + reach)
                    )
                    // The layout reports the full constraints while the placeable is fit plus
                    // reach, and clipToBounds cuts off the overflow.
                    layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(0, 0) }
                },
            )
        }
        link.value?.let { url -> OpenLink(url) { link.value = null } }
        // Only panes with a room offer the button; scrolled or wheeled up means the newest output
        // is out of view.
        val pill = room != null && !hidden && (client.scrolledUp || client.wheeledUp)
        val target = ToBottomOffer(client.missed) {
            if (client.scrolledUp) {
                view.setTopRow(0)
                view.invalidate()
            } else {
                view.goDown(keyToLatest(latestAgent))
            }
        }
        val density = LocalDensity.current
        // Where the button goes when this pane hosts it itself.
        val pin = room?.takeIf { pill && !client.scrolledUp && !it.blocked }?.let { r ->
            val spacing = view.mRenderer?.fontLineSpacing ?: 0
            // The row becomes pixels as above + row × spacing − shift; for example, 120 + 10 × 40
            // − 80 gives 440.
            toBottomTop(client.toBottomRow?.let { r.above + it * spacing - client.shift }, if (r.open) 0 else r.above, constraints.maxHeight - covered, with(density) { 38.dp.roundToPx() }, with(density) { 8.dp.roundToPx() })
        }
        if (pin != null) {
            ToBottom(
                target,
                Modifier.align(Alignment.TopEnd)
                    .offset { IntOffset(0, pin) }
                    .padding(end = 12.dp),
            )
        } else if (pill) {
            // Keyed on missed, so a change withdraws the old offer with null and makes a new one.
            DisposableEffect(target.missed) {
                onToBottom(target)
                onDispose { onToBottom(null) }
            }
        }
        // Without a room, this own pill appears only after missed output.
        if (room == null && client.missed && !hidden) {
            Pill(true, { view.setTopRow(0); view.invalidate() }, 12.dp, 8.dp, Modifier.align(Alignment.BottomCenter).padding(bottom = with(LocalDensity.current) { covered.toDp() } + 12.dp)) {
                Icon(Glyphs.down, null, Modifier.size(16.dp), tint = tokens.text)
                Text("New output", color = tokens.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Builds the view with its client before attachSession, and the link's unsent callback reads
 * client.unsent at call time, so later reassignments take effect.
 */
private fun storedTerminal(context: Context, address: String, agent: String?, created: Long): StoredTerminal {
    val client = Client(context)
    val link = TerminalLink(address, client) { client.unsent() }
    val view = LayoutInflater.from(context).inflate(R.layout.terminal_view, null) as TerminalView
    view.setTerminalViewClient(client)
    val memory = fingerMemories.getOrPut(address) { FingerMemory(firstRowsPerStep(agent)) }
    view.mFingerMemory = memory
    view.setTextSize(px(context, TerminalSize.of(context)))
    useFont(view, context)
    view.setLineHeight(1.2f)
    view.isFocusable = true
    view.isFocusableInTouchMode = true
    client.view = view
    view.attachSession(link)
    return StoredTerminal(created, client, link, view).also {
        // Records the applied size so the first size effect in TerminalScreen does not apply it
        // again.
        it.textPixels = px(context, TerminalSize.of(context))
    }
}

private fun useFont(view: TerminalView, context: Context) {
    // Falls back to Typeface.MONOSPACE when the font lookup returns null.
    fun font(id: Int): Typeface = ResourcesCompat.getFont(context, id) ?: Typeface.MONOSPACE
    view.setTypefaces(
        font(R.font.jetbrains_mono_regular),
        font(R.font.jetbrains_mono_bold),
        font(R.font.jetbrains_mono_italic),
        font(R.font.jetbrains_mono_bold_italic),
    )
}

/**
 * Truncates; 14 dp at density 2.75 is 38.5 and gives 38 px.
 */
private fun px(context: Context, size: TextSize): Int =
    (size.dp * context.resources.displayMetrics.density).toInt()

/// The colour as #rrggbb.
private fun hex(c: Color): String = "#%06x".format(c.toArgb() and 0xffffff)

/**
 * Claims the session when it is a TerminalLink, then focuses the view before asking the input
 * method manager to show the keyboard.
 */
fun TerminalView.showKeyboard() {
    (mTermSession as? TerminalLink)?.claim()
    requestFocus()
    context.getSystemService(InputMethodManager::class.java)
        ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * A null rest gives the pane; rest 1080×800 with pane 1080×600 keeps 1080×800; a pane width of 720
 * gives the pane.
 */
fun restSize(rest: IntSize?, pane: IntSize): IntSize =
    if (rest == null || rest.width != pane.width) pane else rest

fun shiftFor(bottom: Int, visible: Int, line: Int): Int =
    ((bottom - visible).coerceAtLeast(0) + line - 1) / line * line

/**
 * Only a taller pane of the same width counts, matching when restSize would keep the old rest.
 */
fun grows(rest: IntSize, pane: IntSize): Boolean = pane.width == rest.width && pane.height > rest.height

/// The lowest row below the cursor that holds any text, else the cursor row.
internal fun lastRowInUse(e: TerminalEmulator): Int {
    // Scans from the last row up to just below the cursor, so the first non-blank row found is the
    // lowest; a cursor on the last row skips the loop.
    for (row in e.mRows - 1 downTo e.cursorRow + 1) {
        if (e.screen.getSelectedText(0, row, e.mColumns, row).isNotBlank()) return row
    }
    return e.cursorRow
}

/**
 * Taken from a fresh scheme's first 16 colours, so it keeps the stock values even after the shared
 * scheme is repainted.
 */
private val TERMUX_PALETTE = TerminalColorScheme().mDefaultColors.copyOf(16).toList()

internal val SETTLE = 1.toDuration(DurationUnit.SECONDS)
