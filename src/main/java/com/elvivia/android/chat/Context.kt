/*
 * Holds a token count and an optional window, serializable with kotlinx; window defaults to null
 * when omitted.
 */
package com.elvivia.android.chat

import kotlinx.serialization.Serializable

@Serializable
data class Context(val tokens: Long, val window: Long? = null)
