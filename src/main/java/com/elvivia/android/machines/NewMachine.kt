package com.elvivia.android.machines

/**
 * Holds only target and user, unlike Machine, which also needs id and hostKey.
 */
data class NewMachine(val target: SshTarget, val user: String)
