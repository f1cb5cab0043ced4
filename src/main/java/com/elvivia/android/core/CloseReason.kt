package com.elvivia.android.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why the core closed the link; `final` when the reason is one of [finalReasons]. */
@Serializable
data class CloseReason(
    val reason: String = "",
    @SerialName("exit_code") val exitCode: Int? = null,
    val signal: Int? = null,
) {
    /**
     * Derived on each read with no backing field, so never serialized.
     */
    val final: Boolean get() = reason in finalReasons
}
