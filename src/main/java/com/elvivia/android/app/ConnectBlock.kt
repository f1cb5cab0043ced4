package com.elvivia.android.app

import com.elvivia.android.core.Core
import com.elvivia.android.core.LayoutDoc
import com.elvivia.android.core.Look
import com.elvivia.android.core.Terminal
import com.elvivia.android.machines.Machine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Runs one connection: subscribes to the core, seeds the terminals, layout and look, publishes
 * them, reads every screen, then collects the core's events merged with the recorded terminals.
 */
internal class ConnectBlock(
    private val seen: Ref.ObjectRef<Map<String, Terminal>?>,
    private val known: Ref.ObjectRef<Live?>,
    private val model: AppModel,
    private val machine: Machine,
) {
    suspend operator fun invoke(scope: CoroutineScope, core: Core) {
        val events = core.subscribe()
        // If two terminals share an address, associateBy keeps the last one.
        val terminals = events.terminals.associateBy { it.address }
        val seenRef = Ref.ObjectRef<Map<String, Terminal>>().apply { element = terminals }
        // The previous connection's terminals against the new ones, so arrivals are noticed.
        seen.element?.let { model.haptics.needsYouArrived(it, seenRef.element) }
        // This is overwritten only after the comparison, which needs the old map.
        seen.element = seenRef.element
        val layoutRef = Ref.ObjectRef<LayoutDoc?>().apply { element = core.layout() }
        val lookRef = Ref.ObjectRef<Look?>().apply { element = core.look() }
        show(seen, seenRef, known, model, machine, core, layoutRef, lookRef)
        // Screens and presses are cleared after the first publish and before every screen is read
        // again. This leaves nothing from an earlier read.
        model._screens.value = emptyMap()
        model.presses.forget()
        for (terminal in seenRef.element.values) with(model) { scope.readScreen(core, terminal) }
        // Recorded terminals are sent through this channel and merged with the core's events.
        val records = Channel<Terminal>(Channel.UNLIMITED)
        // The merged flow completes only when both the core's events and the records channel's
        // flow have completed.
        merge(events.events.onCompletion { closeRecords(records) }, records.receiveAsFlow())
            .collect(
                ConnectEventCollector(
                    seenRef, model, layoutRef, core, lookRef,
                    scope, seen, known, machine, records,
                ),
            )
    }

    companion object {
        private fun show(
            seen: Ref.ObjectRef<Map<String, Terminal>?>,
            terminals: Ref.ObjectRef<Map<String, Terminal>>,
            known: Ref.ObjectRef<Live?>,
            model: AppModel,
            machine: Machine,
            core: Core,
            layout: Ref.ObjectRef<LayoutDoc?>,
            look: Ref.ObjectRef<Look?>,
        ) {
            // Seen and known are always set together, so both describe the same terminals.
            seen.element = terminals.element
            known.element = model.publish(machine, Link.Connected(core), terminals.element, layout.element, look.element)
        }
    }
}
