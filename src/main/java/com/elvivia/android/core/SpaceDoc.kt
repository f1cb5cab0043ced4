package com.elvivia.android.core

import kotlinx.serialization.Serializable

/** A space with its tabs. `folder` is optional and empty by default. */
@Serializable
data class SpaceDoc(
    val id: String,
    val name: String = "",
    val folder: String = "",
    val tabs: List<TabDoc> = emptyList(),
)
