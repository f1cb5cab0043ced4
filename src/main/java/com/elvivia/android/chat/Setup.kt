/*
 * Holds an optional model, effort and context, each left null unless given.
 */
package com.elvivia.android.chat

data class Setup(
    val model: String? = null,
    val effort: String? = null,
    val context: Context? = null,
)
