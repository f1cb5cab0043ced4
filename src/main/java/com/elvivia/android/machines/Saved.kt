package com.elvivia.android.machines

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * [demo] is not serialized; when it is set, [machine] is the demo machine.
 */
@Serializable
data class Saved(
    val machines: List<Machine> = emptyList(),
    val shown: String? = null,
    val folders: Map<String, List<String>> = emptyMap(),
    @Transient val demo: Boolean = false,
) {
    /**
     * An unknown or null shown id falls back to the first machine, and with no machines this is
     * null.
     */
    val machine: Machine? get() =
        if (demo) Machine.demo else machines.find { it.id == shown } ?: machines.firstOrNull()
}
