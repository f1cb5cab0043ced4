package com.elvivia.android.machines

import kotlinx.serialization.Serializable

/**
 * Only target has its own serializer, SshTargetSerializer; the other fields use their defaults.
 */
@Serializable
data class Machine(
    val id: String,
    @Serializable(with = SshTargetSerializer::class)
    val target: SshTarget,
    val user: String,
    val hostKey: HostKey,
    /** Command for the session; null when none is set. */
    val command: String? = null,
    /** A name of your own choosing. Without it the title is user@target. */
    val name: String? = null,
) {
    /**
     * Demo is told apart by id alone: any machine with id "demo" counts, whatever its other
     * fields.
     */
    val isDemo: Boolean get() = id == DEMO_ID

    companion object {
        const val DEMO_ID = "demo"
        val demo = Machine(
            id = DEMO_ID,
            target = SshTarget("demo", 22),
            user = "demo",
            hostKey = HostKey("", ""),
            name = "Demo",
        )
    }

    /** What to call it. */
    val title: String get() = name ?: "$user@$target"
}
