package com.elvivia.android.app

import com.elvivia.android.arrangement.Agent
import com.elvivia.android.arrangement.Arrangement
import com.elvivia.android.arrangement.agents
import com.elvivia.android.arrangement.arrange
import com.elvivia.android.core.Core
import com.elvivia.android.core.LayoutDoc
import com.elvivia.android.core.Look
import com.elvivia.android.core.Terminal

/**
 * Everything that arrives from the core, carried together. [arrangement] is
 * derived here, once, rather than redrawn at every frame.
 */
data class Live(
    val machine: String?,
    val link: Link,
    val terminals: Map<String, Terminal>,
    val layout: LayoutDoc?,
    val look: Look?,
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and the copy parameters, and
     * every copy reruns arrange, even one that only changes link or look.
     */
    val arrangement: Arrangement = arrange(terminals.values, layout)

    /** Computed together with the arrangement, from the same terminals. */
    val agents: List<Agent> = agents(terminals.values)

    /** The identity, while there is a wire to read it from. */
    val core: Core? get() = (link as? Link.Connected)?.core
}
