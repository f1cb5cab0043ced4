package com.elvivia.android.app

import com.elvivia.android.core.Core
import com.elvivia.android.core.Event
import com.elvivia.android.core.LAYOUT_DOC
import com.elvivia.android.core.LOOK_DOC
import com.elvivia.android.core.LayoutDoc
import com.elvivia.android.core.Look
import com.elvivia.android.core.Terminal
import com.elvivia.android.machines.Machine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects a connection's merged events and records: a terminal is timed into the map, an event
 * updates the map, the layout and the look; either way the state is published again.
 */
internal class ConnectEventCollector(
    private val terminals: Ref.ObjectRef<Map<String, Terminal>>,
    private val model: AppModel,
    private val layout: Ref.ObjectRef<LayoutDoc?>,
    private val core: Core,
    private val look: Ref.ObjectRef<Look?>,
    private val scope: CoroutineScope,
    private val seen: Ref.ObjectRef<Map<String, Terminal>?>,
    private val known: Ref.ObjectRef<Live?>,
    private val machine: Machine,
    private val records: Channel<Terminal>,
) : FlowCollector<Any> {
    /**
     * A Terminal here comes from the records channel. Anything else is cast to Event, so a value
     * of any other type throws ClassCastException.
     */
    override suspend fun emit(value: Any) {
        if (value is Terminal) {
            terminals.element = terminals.element.timed(value)
            showTerminals()
            return
        }
        val event = value as Event
        // The map from before the event is kept so haptics and the status check can compare it
        // with the map after.
        val before = terminals.element
        terminals.element = terminals.element.after(event)
        model.haptics.needsYouArrived(before, terminals.element)
        // Layout and look are fetched again only when the event changes that document.
        if (with(model) { event.isDocChange(LAYOUT_DOC) }) layout.element = core.layout()
        if (with(model) { event.isDocChange(LOOK_DOC) }) look.element = core.look()
        // Publishing comes before the status and missed-event handling, so those steps see a state
        // that already includes this event.
        showTerminals()
        reportStatus(before, event)
        runOnMiss(event)
    }

    // A status change is reported to the model; when the terminal's word changed, the event is
    // also recorded.
    private fun reportStatus(before: Map<String, Terminal>, event: Event) {
        if (event !is Event.Change || event.type != "status") return
        with(model) { scope.statusChanged(this@ConnectEventCollector.core, before[event.terminal], terminals.element[event.terminal]) }
        val left = before[event.terminal]?.word
        val arrived = terminals.element[event.terminal]
        // Left is null when the terminal was absent before, so an appearing or vanishing terminal
        // also counts as a change. Recording runs in its own coroutine, so emit does not wait for
        // it.
        if (left != arrived?.word) scope.launch { sendTerminal(records, core, event) }
    }

    // After missed events, every terminal's screen is read again.
    private suspend fun runOnMiss(event: Event) {
        if (event !is Event.Missed) return
        for (terminal in terminals.element.values) with(model) { scope.readScreen(this@ConnectEventCollector.core, terminal) }
    }

    private fun showTerminals() {
        // Seen holds the same map, so the next connection compares against the latest terminals.
        seen.element = terminals.element
        known.element = model.publish(machine, Link.Connected(core), terminals.element, layout.element, look.element)
    }
}
