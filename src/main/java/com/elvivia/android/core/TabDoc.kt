/*
 * Serializable tab state: name, pane tree, focus and zoom flag.
 */
package com.elvivia.android.core

import kotlinx.serialization.Serializable

/**
 * Decoding needs only id, because every other field has a default.
 */
@Serializable
data class TabDoc(
    val id: String,
    val name: String = "",
    @Serializable(with = PaneSerializer::class)
    val root: Pane? = null,
    val focus: String = "",
    val zoom: Boolean = false
)
