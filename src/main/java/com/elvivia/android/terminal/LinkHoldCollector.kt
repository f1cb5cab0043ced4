package com.elvivia.android.terminal

import kotlinx.coroutines.flow.FlowCollector

/** Passes each emitted hold on to [TerminalLink.hold]. */
private class LinkHoldCollector(private val link: TerminalLink) : FlowCollector<Boolean> {
    /**
     * Every value is passed on, repeats included; nothing is filtered here.
     */
    override suspend fun emit(value: Boolean) = link.hold(value)
}
