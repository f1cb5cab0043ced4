/*
 * Sets the shared sticky flag to false whenever a drag starts; any other interaction, including a
 * drag stop or cancel, leaves it unchanged.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DragStartCollector(
    private val sticky: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) {
            sticky.value = false
        }
    }
}
