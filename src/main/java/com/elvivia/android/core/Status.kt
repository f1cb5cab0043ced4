package com.elvivia.android.core

import kotlinx.serialization.Serializable

/**
 * A status object; every field is optional.
 */
@Serializable
data class Status(
    val state: String = "",
    val app: String = "",
    val title: String = "",
    val msg: String = "",
    val kind: String = "",
    val progress: Int? = null,
)
