package com.elvivia.android.core

import kotlinx.serialization.Serializable

/**
 * CoreInfo identifies the core by id and name.
 */
@Serializable
data class CoreInfo(
    val id: String = "",
    val name: String = "",
)
