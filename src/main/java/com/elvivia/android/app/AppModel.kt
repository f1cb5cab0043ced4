package com.elvivia.android.app

import com.elvivia.android.arrangement.AgentState
import com.elvivia.android.arrangement.Choice
import com.elvivia.android.arrangement.Decision
import com.elvivia.android.arrangement.agentName
import com.elvivia.android.arrangement.stateOf
import com.elvivia.android.changes.FolderChanges
import com.elvivia.android.changes.diffCommand
import com.elvivia.android.chat.Decoder
import com.elvivia.android.chat.FileChange
import com.elvivia.android.chat.FolderFiles
import com.elvivia.android.chat.FolderSkills
import com.elvivia.android.chat.OpenRecord
import com.elvivia.android.chat.Skill
import com.elvivia.android.chat.Tail
import com.elvivia.android.core.ConnectionClosed
import com.elvivia.android.core.Core
import com.elvivia.android.core.Event
import com.elvivia.android.core.LABEL_SPACE
import com.elvivia.android.core.LABEL_TAB
import com.elvivia.android.core.LayoutDoc
import com.elvivia.android.core.Look
import com.elvivia.android.core.RunParams
import com.elvivia.android.core.Terminal
import com.elvivia.android.core.folder
import com.elvivia.android.demo.DemoCore
import com.elvivia.android.machines.Loaded
import com.elvivia.android.machines.Machine
import com.elvivia.android.machines.MachineStore
import com.elvivia.android.machines.Saved
import com.elvivia.android.machines.SshKey
import com.elvivia.android.machines.reach
import com.elvivia.android.preview.FileRead
import com.elvivia.android.preview.PreviewFile
import com.elvivia.android.preview.readFile
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.elvivia.android.arrangement.decision
import com.elvivia.android.core.Status
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Holds the saved machines, the one being shown, and the connection to it.
 */
class AppModel(
    private val store: MachineStore,
    private val scope: CoroutineScope,
    /** Feedback when a choice is answered. */
    internal val haptics: Haptics,
    /** Makes a fresh demonstration run. */
    private val newDemo: () -> DemoCore = { DemoCore() },
    /** Dials a machine with the phone's key. */
    internal val reachCore: suspend (Machine, SshKey) -> Core = ::reach,
) {

    /** The place currently on screen. */
    private var at: String? = null

    /** The demonstration run, while one is going. */
    private var demo: DemoCore? = null

    /** The phone's key once it has been read. */
    private var phoneKey: SshKey? = null

    // Read once at construction. The unreadable flag below is fixed from this single load.
    private val loaded: Loaded = store.load()

    private val _saved = MutableStateFlow(loaded.saved)

    /** The machine list and the one being shown; every change is also queued for the store. */
    val saved: StateFlow<Saved> = _saved

    /** Changes waiting to be written to the store, in order. */
    private val toSave = Channel<Saved>(Channel.UNLIMITED)

    /** Set when the store would not give back what was saved in it. */
    val unreadable: Problem.Unreadable? = if (loaded.unreadable) Problem.Unreadable(loaded.aside) else null

    /** Set when the last change would not reach the store. */
    private val _notSaved = MutableStateFlow<Problem.NotSaved?>(null)
    val notSaved: StateFlow<Problem.NotSaved?> = _notSaved

    internal val _live = MutableStateFlow(Live(null, Link.Idle, emptyMap(), null, null))

    /** The machine being talked to, whether or not the screen is on it. */
    val live: StateFlow<Live> = _live

    /** The connection the views work through, null while not connected. */
    val core: StateFlow<Core?> = _live.map { it.core }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** Whether the app is on screen. */
    private val foreground = MutableStateFlow(false)

    /**
     * The places whose agent changed to a noticed state while not being looked
     * at, cleared the moment one is looked at.
     */
    private val _attention = MutableStateFlow<Set<String>>(emptySet())
    val attention: StateFlow<Set<String>> = _attention

    /** What each place actually shows right now, by the place. */
    internal val _screens = MutableStateFlow<Map<String, String>>(emptyMap())
    val screens: StateFlow<Map<String, String>> = _screens

    /** Brief notes the model has to get across to the views. */
    private val _notes = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 8)
    val notes: SharedFlow<String> = _notes

    /** Decisions going through to the places. */
    internal val presses = Presses(
        { agentName(connected.get(it)) },
        { address -> seen(address, read(address)) },
        ::pressSteps,
        ::note,
    )
    val held: StateFlow<Set<String>> = presses.held

    /** How long the last reply from the machine took. */
    private val _latency = MutableStateFlow<Duration?>(null)
    val latency: StateFlow<Duration?> = _latency

    /** Guards reading the phone's key. */
    private val keyLock = Mutex()

    init {
        // The saving half: every change goes out in the order it was asked for.
        scope.launch(Dispatchers.IO) {
            // Writes run one at a time, in the order update queued them.
            for (new in toSave) {
                // Each save result replaces the last, so a later success clears an earlier
                // NotSaved.
                _notSaved.value = try {
                    store.save(new)
                    null
                } catch (e: Exception) {
                    Problem.NotSaved(reason(e))
                }
            }
        }

        // Keeps the shown machine connected while the app is in front.
        scope.launch {
            // Only the shown machine's entry matters, so edits to other machines do not restart
            // the connection. collectLatest cancels the running connect whenever the machine or
            // foreground changes.
            // The shown machine is the demonstration's while it runs, else the saved one or the
            // first.
            SavedMachines(_saved)
                .distinctUntilChanged()
                .combine(foreground) { machine, on -> machine to on }
                .distinctUntilChanged()
                .collectLatest { connectOrIdle(it) }
        }
    }

    /** Each machine's home folder, asked once, by the connected machine and the machine asked. */
    private val homes = ConcurrentHashMap<Pair<String?, String?>, String>()

    /** Open conversation readers, by place and path. */
    private val waited = LinkedHashMap<Pair<String, String>, OpenRecord>()

    /** Nudged when the network comes back. Unlimited, so a nudge is never lost. */
    private val wake = Channel<Unit>(Channel.UNLIMITED)

    /** Nudged when a retry is asked for. */
    private val asked = Channel<Unit>(Channel.UNLIMITED)

    /** The screen reader running per address. */
    private val readers = ConcurrentHashMap<String, Job>()

    /** Passes a note on to the views. */
    fun note(note: Note) {
        // With replay 0, a note emitted while nothing collects is lost. Once eight are waiting on
        // a slow collector, further notes are dropped.
        _notes.tryEmit(note.text)
    }

    /** The phone's own key, read from the store once. */
    suspend fun key(): SshKey = keyLock.withLock {
        // Under the lock, concurrent callers read the store once. A failed read caches nothing, so
        // the next call tries again.
        phoneKey ?: withContext(Dispatchers.IO) { store.key() }.also { phoneKey = it }
    }

    /** Tells the model the app came to the front, or left it. */
    fun foreground(on: Boolean) {
        foreground.value = on
    }

    /** Marks which place is on screen; looking at it clears its attention mark. */
    fun look(address: String?) {
        at = address
        // A null address leaves every mark in place.
        if (address != null) _attention.update { it - address }
    }

    /** Clears one place's attention mark. */
    fun spend(address: String?) {
        // A null address, as a view may hold when it goes, spends nothing.
        _attention.update { it - setOfNotNull(address) }
    }

    /** The agent a place is running, for naming it in a line. */
    private fun agentAt(address: String): String? =
        live.value.terminals[address]?.let { agentName(it) }

    /** A screen together with the place's current status. */
    internal fun seen(address: String, screen: String) =
        Seen(screen, live.value.terminals[address]?.status)

    /** Presses a choice at a place, then follows the screen if it went through. */
    fun press(address: String, shown: Decision, choice: Choice) {
        scope.launch {
            // Haptics and follow-up happen only when the press went through.
            if (presses.press(address, agentAt(address), shown, listOf(Step.Press(choice.key)))) {
                haptics.answered(choice)
                follow(address)
            }
        }
    }

    /** Loads a folder's changes; it is the machine that looks. */
    suspend fun changes(terminal: Terminal, cwd: String): FolderChanges {
        val ran = connected.exec(diffCommand, cwd, terminal.machine)
        return withContext(Dispatchers.Default) { folderChangesOf(ran) }
    }

    /**
     * Where the account's folder lives on this machine, looked up from the
     * machine and kept - nothing is guessed.
     */
    suspend fun home(machine: String?): String {
        // Keyed also by the live machine, so an answer from one connection is never reused through
        // another.
        val key = live.value.machine to machine
        val cached = homes[key]
        if (cached != null) return cached

        // printf %s adds no trailing newline. The escaped dollar leaves $HOME for the remote shell
        // to expand.
        val run = connected.exec(listOf("sh", "-c", "printf %s \"\$HOME\""), "/", machine)
        val home = run.output.decodeToString()
        // An absolute path is required. A failure is not cached, so the next call asks again.
        if (run.code != 0 || !home.startsWith("/")) {
            throw IllegalStateException("The machine did not say where its home is.")
        }
        return home.also { homes[key] = it }
    }

    /** Reads a file on its machine. */
    suspend fun read(file: PreviewFile): FileRead = readFile(
        file.path,
        file.machine,
        { command, cwd, machine -> connected.exec(command, cwd, machine) },
        { home(file.machine) },
    )

    /** Reads the files a folder holds, asking the place where it is. */
    suspend fun files(terminal: Terminal): List<String> {
        val ran = connected.exec(
            listOf("sh", "-c", FolderFiles.command),
            terminal.folder,
            terminal.machine,
        )
        return withContext(Dispatchers.Default) { FolderFiles.parse(ran.output) }
    }

    /** Reads the skills a folder holds, asking the place where it is. */
    suspend fun skills(terminal: Terminal): List<Skill> {
        val folder = terminal.folder
        // The folder goes in as $1, after "sh" as $0, so the path is never spliced into the script
        // text.
        val command = listOf("sh", "-c", FolderSkills.command, "sh", folder)
        val ran = connected.exec(command, folder, terminal.machine)
        return withContext(Dispatchers.Default) { skillsOf(ran) }
    }

    /** Follows a file on the terminal's machine, running its commands there. */
    fun tail(terminal: Terminal, path: String): Tail = Tail(path) { command ->
        connected.exec(command, "/", terminal.machine)
    }

    /**
     * Reads what an agent's conversation shows of editing files, since the last
     * look. Readers for places that are gone are dropped first.
     */
    suspend fun waitedEdits(terminal: Terminal, path: String, decoder: Decoder): List<FileChange> {
        // Only places missing from the live terminals lose their readers; other paths of a living
        // place stay.
        waited.keys.removeAll { it.first !in live.value.terminals }
        // One reader per place and path is kept and reused, which is what makes "since the last
        // look" hold. A later call's decoder is ignored once a reader exists.
        val record = waited.getOrPut(terminal.address to path) { OpenRecord(tail(terminal, path), decoder) }
        return record.reading { awaitEdits(this) }
    }

    /** Types text at a place and follows the screen if it went through. */
    suspend fun say(address: String, text: String, shown: Decision?): Boolean {
        // Runs in the model's scope, so the keys and the follow-up carry on even if the caller is
        // cancelled while awaiting.
        return scope.async {
            val ok = presses.press(address, agentAt(address), shown, stepsToSay(text, shown != null))
            if (ok) follow(address)
            ok
        }.await()
    }

    /** Walks a whole decision out in order: keystrokes, a settling pause, the rest. */
    private suspend fun pressSteps(address: String, steps: List<Step>) {
        // The connection is taken once, so every step of one decision goes to the same connection.
        val core = connected
        for (step in steps) {
            when (step) {
                is Step.Press -> core.keys(address, listOf(step.key))
                Step.Settle -> delay(SETTLE)
                is Step.Send -> core.send(address, step.text)
            }
        }
    }

    /** What an address's screen shows now, fetched. */
    suspend fun screenOf(address: String): String = connected.read(address)

    /** Fetches a place's screen now and puts it where the views read. */
    private suspend fun read(address: String): String = connected.read(address).also { screen ->
        _screens.update { it + (address to screen) }
    }

    /** Follows a decision through to the change it brings on the place's screen. */
    private suspend fun follow(address: String) = followPress(
        { live.value.terminals[address] },
        { read(address) },
        { screen -> presses.saw(address, seen(address, screen)) },
        { address in held.value },
        {
            // The reader restarts only if still connected and the place still exists.
            val core = live.value.core
            val agent = live.value.terminals[address]
            if (core != null && agent != null) scope.readOn(core, agent)
        },
    )

    // Throws IllegalStateException while not connected; every remote call above goes through this.
    private val connected: Core
        get() = live.value.core ?: throw IllegalStateException("not connected")

    /** Shows a machine, leaving the demonstration. */
    fun show(machine: String) {
        leaveDemo()
        update { it.copy(shown = machine) }
    }

    /** Adds a machine and makes it the one being shown, leaving the demonstration. */
    fun add(machine: Machine) {
        leaveDemo()
        // An existing entry with the same id is dropped first, so re-adding replaces it and moves
        // it to the end.
        update { it.copy(machines = it.machines.filter { m -> m.id != machine.id } + machine, shown = machine.id) }
    }

    /** Starts the demonstration run, unless one is already going. */
    fun tryDemo() {
        // Calling again while a run is going changes nothing.
        if (demo != null) return

        // Drops the attention marks that belong to the demonstration.
        _attention.update { set -> set.filterNotTo(HashSet()) { DemoCore.owns(it) } }
        // The filter keeps only marks that the demonstration does not own.
        demo = newDemo()
        // The demo flag is set on the state directly rather than through update, so it is never
        // queued for the store.
        _saved.update { it.copy(demo = true) }
    }

    /** Steps out of the demonstration run and closes it. */
    fun leaveDemo() {
        val run = demo ?: return
        // Cleared before closing, so demoCore already fails while the run shuts down.
        demo = null
        _saved.update { it.copy(demo = false) }
        run.close()
    }

    /** Renames a machine. */
    fun rename(machine: String, name: String?) = update { saved ->
        saved.copy(machines = saved.machines.map { if (it.id == machine) it.copy(name = name) else it })
    }

    /** Forgets one machine, along with its folders and being shown. */
    fun remove(machine: String) = update { saved ->
        saved.copy(
            machines = saved.machines.filter { it.id != machine },
            shown = if (saved.shown == machine) null else saved.shown,
            folders = saved.folders - machine,
        )
    }

    /**
     * Applies [change] to the in-memory list, then hands the whole new list to
     * the saving.
     */
    private fun update(change: (Saved) -> Saved) {
        val new = change(_saved.value)
        _saved.value = new
        // The channel is unlimited, so trySend does not drop a change while it is open.
        toSave.trySend(new)
    }

    // ---- opening a terminal and naming a folder ------------------------

    /**
     * Opens a terminal in a folder on the connected machine. The folder goes
     * to the top of that machine's list, which keeps at most eight.
     */
    suspend fun newTerminal(folder: String, space: String?, tab: String?): Terminal {
        val core = connected
        val machine = live.value.machine
        val new = core.run(
            RunParams(
                cwd = folder,
                env = mapOf("TERM" to "xterm-256color", "COLORTERM" to "truecolor", "TERM_PROGRAM" to "ElviVia"),
                labels = listOfNotNull(space?.let { LABEL_SPACE to it }, tab?.let { LABEL_TAB to it })
                    .toMap(),
                activate = true,
                known = true,
            ),
        )
        // Folders are remembered only for real machines, never for the demonstration. The new
        // folder goes first and earlier copies are removed, capped at eight: [a, b, c] opening b
        // gives [b, a, c].
        if (machine != null && machine != Machine.DEMO_ID) {
            update { saved ->
                saved.copy(
                    folders = saved.folders +
                        (machine to (listOf(folder) + saved.folders[machine].orEmpty().filter { it != folder }).take(8)),
                )
            }
        }

        // Waits, within a bound, until the machine reports the new terminal.
        withTimeoutOrNull(REPORT_WITHIN) { live.first { new.address in it.terminals } }
        // Returned even when the wait timed out, so the terminal may not yet appear in live.
        return new
    }

    /** Nudges a waiting connection into trying again now. */
    fun retry() {
        asked.trySend(Unit)
    }

    /** Nudges a waiting connection into trying again now that the network is back. */
    fun networkBack() {
        wake.trySend(Unit)
    }

    /** The demonstration run's connection; fails when no demonstration is going. */
    internal suspend fun demoCore(): Core {
        val run = demo ?: throw ConnectionClosed()
        return run.connect()
    }

    // ---- the one connection to the machine being looked at --------------

    /**
     * Keeps the shown machine connected: dialling, and once connected,
     * reporting until something gives, then dialling again.
     */
    internal suspend fun connect(machine: Machine) {
        // What was last published for this machine, if it is still the one live.
        val known = Ref.ObjectRef<Live?>().apply { element = _live.value.takeIf { it.machine == machine.id } }
        // The terminals as last reported on this connection.
        val terminals = Ref.ObjectRef<Map<String, Terminal>?>()
        // report publishes the new link, keeping the last known terminals, layout and look.
        keepConnected(
            { connectCore(machine) },
            wake,
            asked,
            report = { link -> known.element = publish(machine, link, known.element) },
            latency = { latency -> _latency.value = latency },
        ) { core ->
            ConnectBlock(terminals, known, this@AppModel, machine)(this, core)
            // The screen readers end with the session, so a dropped link is dialled again.
            coroutineContext.cancelChildren()
        }
    }

    /**
     * Marks a place for attention when its agent moves into a noticed state
     * while not looked at, tells the presses what it now shows, and reads its
     * screen.
     */
    internal fun CoroutineScope.statusChanged(core: Core, before: Terminal?, after: Terminal?) {
        if (after == null) return
        val state = stateOf(after)
        // A state counts only when it differs from the one last reported, and the place on screen
        // is never marked. With no earlier report, any noticed state counts as a change.
        if (state != before?.let { stateOf(it) } && state in noticed && after.address != at) {
            _attention.update { it + after.address }
        }
        // The last stored screen is passed with the new status, or an empty screen if none was
        // read yet.
        presses.saw(after.address, Seen(_screens.value[after.address] ?: "", after.status))
        readScreen(core, after)
    }

    /** Reads a place's screen while its agent is blocked or working; forgets it otherwise. */
    internal fun CoroutineScope.readScreen(core: Core, t: Terminal) {
        // Any earlier reader for the place is cancelled first, so at most one runs per place.
        readers.remove(t.address)?.cancel()
        val state = stateOf(t)
        // In any other state, the stored screen is dropped.
        if (state != AgentState.Blocked && state != AgentState.Working) {
            _screens.update { it - t.address }
            return
        }
        readOn(core, t)
    }

    /** Starts the one reader for a place, replacing any before it. */
    private fun CoroutineScope.readOn(core: Core, t: Terminal) {
        readers.remove(t.address)?.cancel()
        // The reader runs in the caller's scope: the connection's scope from connect, or the
        // model's scope from follow.
        readers[t.address] = launch { readOn(t, core) }
    }

    /** Publishes the model with a new link, keeping what was known. */
    private fun publish(machine: Machine, link: Link, known: Live?): Live =
        publish(machine, link, known?.terminals ?: emptyMap(), known?.layout, known?.look)

    /** Publishes the model as given, and hands it back. */
    internal fun publish(
        machine: Machine,
        link: Link,
        terminals: Map<String, Terminal>,
        layout: LayoutDoc?,
        look: Look?,
    ): Live {
        val live = Live(machine.id, link, terminals, layout, look)
        _live.value = live
        return live
    }

    /** Whether an event is a change to the document named [doc], or to an unnamed one. */
    internal fun Event.isDocChange(doc: String): Boolean {
        if (this is Event.Change && type == "doc") {
            // Data that is not an object, or has no name, gives null.
            val name = (data as? JsonObject)?.get("name")?.jsonPrimitive?.content
            // A change with no name is treated as possibly this document.
            return name == null || name == doc
        }
        return false
    }
}

const val FOLLOW_READS = 3

internal val noticed = setOf(AgentState.Blocked, AgentState.Done, AgentState.Error)

private val READ_AGAIN = 300.milliseconds

private val ASK_AGAIN = 1.seconds

// Time within which a report is expected.
internal val REPORT_WITHIN = 5.seconds

// Drops the link; the machine is kept only when it is the one shown.
fun away(live: Live, shown: String?): Live =
    if (shown != null && live.machine == shown) live.copy(link = Link.Idle)
    else Live(null, Link.Idle, emptyMap(), null, null)

// Reads up to `reads` times, `settle` apart, handing each reading to `kept`.
// Stops early once a reading comes in and the turn is not held. If the agent is
// then blocked with no choices seen, reads on.
suspend fun followPress(
    terminal: () -> Terminal?,
    read: suspend () -> String?,
    kept: (String) -> Unit,
    held: () -> Boolean,
    readOn: () -> Unit,
    reads: Int = FOLLOW_READS,
    settle: Duration = SETTLE,
) {
    // Holds only the last attempt's result, so a failed final read leaves it null even after
    // earlier readings.
    var seen: String? = null
    for (attempt in 1..reads) {
        delay(settle)
        seen = try {
            read()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine ends the loop instead of counting as a
            // failed read.
            throw e
        } catch (e: Exception) {
            // Any other failure counts as no reading, and `kept` is not called.
            null
        }?.also(kept)
        // While the turn is held, it reads on even after a reading arrives.
        if (seen != null && !held()) break
    }
    val t = terminal() ?: return
    // Blocked with no choices to show: keep reading.
    if (stateOf(t) == AgentState.Blocked && seen?.let { decision(it, t.status).options }.isNullOrEmpty()) readOn()
}

// Reads until a choice appears. Only when `t` was blocked does it keep looking,
// after `first` and then every `every`, until the status moves on.
suspend fun readUntilAsked(
    t: Terminal, read: suspend () -> String?, kept: (String) -> Unit,
    status: () -> Status?, first: Duration = READ_AGAIN, every: Duration = ASK_AGAIN,
) {
    val asked = stateOf(t) == AgentState.Blocked
    var pause = first
    while (true) {
        val seen = try {
            read()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }?.also(kept)
        // Done once there's a choice, or when nothing was asked.
        if (!asked || seen?.let { decision(it, t.status).options }?.isNotEmpty() == true) return
        delay(pause)
        // The status is checked after each wait, so one more read can only happen while it is
        // unchanged.
        if (status() != t.status) return
        // The first wait is `first`, then `every`; with the defaults, reads come at 0, 300ms, 1.3s
        // and 2.3s.
        pause = every
    }
}
