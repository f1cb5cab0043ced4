package com.elvivia.android.app

import com.elvivia.android.core.Core
import com.elvivia.android.machines.HostKey

/**
 * Only Connected holds a Core; every other state has no usable session.
 */
sealed interface Link {
    data object Idle : Link
    data class Connecting(val lastError: String? = null) : Link
    data class Connected(val core: Core) : Link

    /** The presented key didn't match ours. */
    data class Changed(val presented: HostKey) : Link

    /** The host refused this connection. */
    data object Refused : Link
}
