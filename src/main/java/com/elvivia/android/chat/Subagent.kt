/*
 * Serializable record of one subagent run. Every field defaults to null, so JSON that omits a key
 * still decodes.
 */
package com.elvivia.android.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Subagent(
  val type: String? = null,
  val status: Status? = null, // running | completed | failed | killed
  val durationMs: Long? = null,
  val tokens: Long? = null,
  val calls: Int? = null,
  val report: String? = null,
) {
  /**
   * Decoding matches only the exact lowercase names given in SerialName.
   */
  @Serializable
  enum class Status {
    @SerialName("running") Running,
    @SerialName("completed") Completed,
    @SerialName("failed") Failed,
    @SerialName("killed") Killed,
  }
}
