/*
 * Describes a chat event, either a compaction or an interruption, with optional token counts
 * before and after.
 */
package com.elvivia.android.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Event(
    val kind: Kind,
    val tokensBefore: Long? = null,
    val tokensAfter: Long? = null,
) {
    @Serializable
    enum class Kind {
        @SerialName("compacted")
        Compacted,

        @SerialName("interrupted")
        Interrupted,
    }
}
