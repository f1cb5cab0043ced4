package com.elvivia.android.core

import kotlinx.serialization.Serializable

/**
 * A layout document: the spaces in their chosen order.
 */
@Serializable
data class LayoutDoc(val spaces: List<SpaceDoc> = emptyList())
