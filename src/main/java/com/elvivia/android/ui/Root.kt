/*
 * Builds the app's main screen from the model's saved settings and live machine state. Until a
 * machine is chosen, or while machine setup is reopened, it shows only the setup and stops there.
 * Otherwise it gives each machine its own navigation pages, terminal store, previews and close
 * reasons. It lays out a list and a detail pane side by side on wide non-phone screens, and stacks
 * them on phones, where the list is the root of the back stack. Dialogs and sheets are driven by
 * flags, and shared objects reach the panes through composition locals.
 */
package com.elvivia.android.ui

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elvivia.android.app.AppModel
import com.elvivia.android.app.Link
import com.elvivia.android.app.MainActivity
import com.elvivia.android.app.Shortcut
import com.elvivia.android.arrangement.AgentState
import com.elvivia.android.arrangement.Space
import com.elvivia.android.core.CloseReason
import com.elvivia.android.terminal.LocalTerminals
import com.elvivia.android.terminal.TerminalStore

/**
 * The default is a no-op, so a shortcut sent from content outside Root's provider does nothing.
 */
val LocalShortcut = staticCompositionLocalOf<(Shortcut) -> Unit> { {} }

@Composable
fun Root(model: AppModel) {
    // Saved settings and live state are collected only while the lifecycle is active, so every
    // read below uses their latest values.
    val saved by model.saved.collectAsStateWithLifecycle()
    val live by model.live.collectAsStateWithLifecycle()
    // A non-null scene marks a scene shot, and it decides which sheets start open and which agent
    // is opened.
    val scene = LocalScene.current

    // Machine setup shows until a machine is chosen, or when asked for.
    var machinesOpen by rememberSaveable { mutableStateOf(false) }
    if (saved.machine == null || machinesOpen) {
        // Back closes the setup only when it was opened on request and there are saved machines to
        // return to. On first setup, back is not intercepted.
        BackHandler(machinesOpen && saved.machines.isNotEmpty()) { machinesOpen = false }
        Machines(model, saved, { machinesOpen = false })
        // Returning early means none of the per-machine state below is composed while the setup
        // shows.
        return
    }

    // Back leaves a demonstration.
    BackHandler(saved.demo) { model.leaveDemo() }

    // Navigation, terminals and previews start fresh for each machine.
    val pages = rememberPages(live.machine)
    // Keyed on the machine, so switching machines starts a new, empty store.
    val terminals = remember(live.machine) { TerminalStore() }
    val scope = rememberCoroutineScope()
    // Previews read through the model and launch their work in this composition's scope.
    val previews = remember(live.machine) { Previews(model::read, model::home, scope) }
    // Drop stored terminals that the connected core no longer has.
    LaunchedEffect(terminals, live) {
        // This reruns on every live update, but it prunes only while connected, so a dropped link
        // does not empty the store.
        if (live.link is Link.Connected) terminals.keepOnly(live.terminals.values)
    }
    // Hooks the current store into the system memory callbacks. A new registration is made
    // whenever the store changes.
    ReleaseWhenLow(terminals)
    val linked = live.link is Link.Connected
    // Keyed on linked rather than live, so the arrangement is restored once each time the link
    // becomes connected, not on every update.
    LaunchedEffect(pages, linked) { if (linked) pages.restore(live.arrangement) }
    // Why terminals closed, per machine.
    val endings = remember(live.machine) { mutableStateMapOf<String, CloseReason>() }
    val coreHello = live.core?.hello
    val coreName = coreHello?.core?.name.orEmpty()
    // The saved name wins, then the core's name, then the machine's title. For example, with no
    // saved name and an empty core name, the title is used.
    val machineName = saved.machine?.let { it.name ?: coreName.ifEmpty { it.title } }.orEmpty()

    var newTerminalOpen by rememberSaveable { mutableStateOf(false) }
    // This uses plain remember, so unlike newTerminalOpen this dialog does not survive activity
    // recreation.
    var newTerminalIn by remember { mutableStateOf<Space?>(null) }
    // A scene shot can start with the switcher, machines sheet or licenses already open.
    var switcherOpen by rememberSaveable { mutableStateOf(scene == Scene.Switcher) }
    var switcherFocus by rememberSaveable { mutableStateOf<String?>(null) }
    var machinesAsSheet by rememberSaveable { mutableStateOf(scene == Scene.Machines) }
    var showLicenses by rememberSaveable { mutableStateOf(scene == Scene.Licenses) }
    // Whether the list pane shows beside the detail on wide screens.
    var detailVisible by rememberSaveable { mutableStateOf(true) }

    // Scene shots open the agent they are about.
    val working = when {
        // Blocked scenes prefer a blocked agent and fall back to one that is done.
        scene?.ofBlocked == true ->
            live.agents.firstOrNull { it.state == AgentState.Blocked }
                ?: live.agents.firstOrNull { it.state == AgentState.Done }
        scene == Scene.Live || scene == Scene.Working ->
            live.agents.firstOrNull { it.state == AgentState.Working }
        else -> null
    }
    val opens = working?.terminal?.address
    // Keyed on the address, so the page opens once per distinct agent terminal, and a null address
    // opens nothing.
    LaunchedEffect(opens) {
        if (opens != null) pages.open(Destination.terminal(opens))
    }

    // Keyboard shortcuts from the activity.
    val onShortcut = { shortcut: Shortcut ->
        if (shortcut == Shortcut.Search) switcherOpen = true
        else if (!pages.back()) detailVisible = true
        Unit
    }
    // The activity callback is set only once, so it calls through this state to reach the latest
    // lambda, with its current pages, rather than the first composition's.
    val onShortcutNow by rememberUpdatedState(onShortcut)
    val activity = LocalContext.current as? MainActivity
    DisposableEffect(activity) {
        // Any shortcut other than Search goes back a page. When back reports nothing to pop, the
        // list is shown again instead.
        activity?.shortcuts = { onShortcutNow(it) }
        // Clearing the callback on dispose stops the activity from calling into a composition that
        // is gone.
        onDispose { activity?.shortcuts = null }
    }

    // Notes and failed saves show as snackbars.
    val notes = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, so each note waits for the one before
    // it to go.
    LaunchedEffect(model) { model.notes.collect { notes.showSnackbar(it) } }
    val messages by model.notSaved.collectAsStateWithLifecycle()
    // Keyed on the message, so an equal message does not show again, and null shows nothing.
    LaunchedEffect(messages) { messages?.let { notes.showSnackbar(it.text) } }

    // Chat fold and setup state shared by all panes.
    val chatFolds = remember { ChatFolds() }
    val chatSetups = remember { ChatSetups() }
    val context = LocalContext.current
    // The result is remembered per context and scene, so in scene shots LocalMermaid provides
    // null.
    val pictures = remember(context, scene) {
        // Diagrams render only outside scene shots.
        if (scene == null) mermaidPictures(context) else null
    }

    // A null page means only the list is open.
    val page = pages.page

    // The list page, with an optional lead.
    val list = @Composable { modifier: Modifier, lead: (@Composable () -> Unit)? ->
        HerdList(
            model, live,
            coreName, machineName,
            page,
            pages::open,
            { newTerminalOpen = true },
            { newTerminalIn = it },
            { switcherFocus = null; switcherOpen = true },
            { machinesAsSheet = true },
            WindowInsets.navigationBars.asPaddingValues()
                .calculateBottomPadding(),
            modifier.statusBarsPadding(),
            lead,
        )
    }

    // What the detail pane (or page) shows, by route.
    val detail = @Composable { at: String, beside: Boolean, onBack: () -> Unit ->
        val onEnded = { address: String, reason: CloseReason ->
            // Remember why the terminal closed, and for its tab when the detail is a tab.
            endings[Destination.terminal(address)] = reason
            if (Destination.tabOf(at) != null) endings[at] = reason
        }
        // The route resolves to one of three cases: a tab to show, a wait for the link, or an
        // ended terminal with its close reason.
        when (val resolved = detailOf(at, live.arrangement, linked, endings)) {
            is Detail.InTab -> TabDetail(
                model, resolved.space, resolved.tab, resolved.at, beside,
                onEnded,
                onBack, { pages.open(Destination.terminal(it)) },
                { switcherFocus = it; switcherOpen = true },
                { newTerminalOpen = true },
                { newTerminalIn = it },
                { machinesAsSheet = true },
            )
            // While waiting, the link line stays usable, so the machine can be changed from here.
            Detail.Waiting -> Column(Modifier.fillMaxSize().statusBarsPadding()) {
                LinkLine(
                    model, live.link,
                    { machinesAsSheet = true },
                )
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is Detail.Gone -> Ended(resolved.reason, resolved.terminal, onBack)
        }
    }

    // Everything inside reads these shared objects through composition locals rather than
    // parameters.
    CompositionLocalProvider(
        LocalShortcut provides onShortcut,
        LocalTerminals provides terminals,
        LocalPreviews provides previews,
        LocalChatFolds provides chatFolds,
        LocalChatSetups provides chatSetups,
        LocalMermaid provides pictures,
    ) {
        Scaffold(
            snackbarHost = { SnackbarHost(notes) },
            containerColor = LocalTokens.current.phoneCanvas,
            contentWindowInsets = WindowInsets(0),
        ) { _ ->
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Two panes only on a non-phone wide enough for the split plus the list.
                val tablet =
                    !isPhone() && maxWidth >= SPLIT_WIDTH + 320.dp
                // The list pane is a fixed 320 dp, so the screen must fit SPLIT_WIDTH plus that
                // width.
                if (tablet) {
                    // Back brings the hidden list back while a page is open.
                    BackHandler(page != null && !detailVisible) { detailVisible = true }
                    Row(Modifier.fillMaxSize()) {
                        if (detailVisible) {
                            // The lead button hides the list so the detail fills the screen.
                            list(Modifier.width(320.dp).fillMaxHeight()) {
                                IconButton(onClick = { detailVisible = false }) {
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                        contentDescription = "Show the full-screen terminal",
                                    )
                                }
                            }
                            VerticalDivider(color = LocalTokens.current.line)
                        }
                        Box(
                            Modifier.weight(1f).fillMaxHeight(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // With a page open, the detail shows beside the list whenever the list
                            // is visible. With no page, it shows a placeholder, or the list fills
                            // the pane if it was hidden, so the pane is never empty.
                            when {
                                page != null ->
                                    detail(page, detailVisible) { detailVisible = true }
                                detailVisible -> Box(
                                    Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "Choose a terminal",
                                        color = LocalTokens.current.tertiary,
                                        fontSize = 15.sp,
                                    )
                                }
                                else -> list(Modifier, null)
                            }
                        }
                    }
                } else {
                    // On phones, back pops the page stack until only the list is left.
                    BackHandler(page != null) { pages.back() }
                    // List is the root of the back stack.
                    if (page == null) list(Modifier, null)
                    else detail(page, false) { pages.back() }
                }
            }
        }
    }

    // Offers the current machine's saved folders. A created terminal closes the dialog and opens
    // its page.
    if (newTerminalOpen) {
        NewTerminal(model, saved.folders[live.machine].orEmpty(),
            { newTerminalOpen = false; pages.open(Destination.terminal(it)) }, { newTerminalOpen = false })
    }
    // This dialog is tied to one space, so it offers only that space's folder.
    newTerminalIn?.let { space ->
        NewTerminal(model, listOf(space.folder),
            { newTerminalIn = null; pages.open(Destination.terminal(it)) }, { newTerminalIn = null },
            space.folder, space.id)
    }
    if (switcherOpen) {
        // An explicit focus wins. Otherwise it comes from the open page: its terminal address, or
        // the focus of the first tab in any space whose key matches the page's tab.
        val focus = switcherFocus ?: page?.let { at ->
            Destination.terminalOf(at) ?: Destination.tabOf(at)?.let { key ->
                live.arrangement.spaces.flatMap { it.tabs }.firstOrNull { it.key == key }?.focus
            }
        }
        // Dismissing also clears the explicit focus, so the next opening derives it from the page
        // again.
        SwitcherSheet(model, live, coreName, focus,
            pages::open,
            { newTerminalOpen = true },
            { switcherOpen = false; switcherFocus = null })
    }
    if (machinesAsSheet) {
        // Asking for machines sets machinesOpen, so on the next composition Root shows the full
        // setup and returns early.
        MachinesSheet(model, saved, live.link, { machinesOpen = true }, { showLicenses = true }) { machinesAsSheet = false }
    }
    // Licenses can be opened from the machines sheet or started open by a scene shot.
    if (showLicenses) Licenses { showLicenses = false }
    // Opened previews show above everything else.
    CompositionLocalProvider(LocalPreviews provides previews) {
        // Previews are outside the earlier provider block, so they are provided again here. key
        // gives each shown preview its own identity, so its state follows it when the list
        // changes.
        previews.shown.forEach { key(it) { PreviewPage(it, previews) } }
    }
}

/**
 * Releases terminals when the system runs low on memory.
 */
@Composable
private fun ReleaseWhenLow(terminals: TerminalStore) {
    // Callbacks are registered on the application context. They are removed again on dispose,
    // which keeps each registration paired with one removal.
    val context = LocalContext.current.applicationContext
    DisposableEffect(context, terminals) {
        val callbacks = object : ComponentCallbacks2 {
            @Suppress("DEPRECATION")
            override fun onTrimMemory(level: Int) {
                // Levels at or above RUNNING_LOW include UI_HIDDEN and the background levels, so
                // terminals are also released when the UI is hidden.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                    terminals.release()
                }
            }

            // Only memory trims matter here, so the other callbacks do nothing.
            override fun onConfigurationChanged(newConfig: Configuration) = Unit

            @Suppress("DEPRECATION")
            override fun onLowMemory() = Unit
        }
        context.registerComponentCallbacks(callbacks)
        onDispose { context.unregisterComponentCallbacks(callbacks) }
    }
}
