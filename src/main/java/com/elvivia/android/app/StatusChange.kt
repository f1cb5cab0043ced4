package com.elvivia.android.app

import com.elvivia.android.core.Status
import kotlinx.serialization.Serializable

/** A change of which status should be believed. */
@Serializable
class StatusChange(
    /** The status the change is about; `null` for none. */
    val status: Status? = null,
    /** Whether the change was reported. */
    val reported: Boolean = false,
)
