/*
 * Binds one key so that a call with no arguments toggles it.
 */
package com.elvivia.android.ui

internal class ToggleKeyAction(
    private val toggle: (String) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() = toggle(key)
}
