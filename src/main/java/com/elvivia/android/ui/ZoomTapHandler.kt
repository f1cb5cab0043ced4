/*
 * Handles double taps on a zoomable image by toggling the shared scale state and clearing the
 * shared offset state.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class ZoomTapHandler(
    private val fit: Float,
    private val scale: MutableFloatState,
    private val moved: MutableState<Offset>,
) : PointerInputEventHandler {
    /**
     * Any scale within 0.001 of fit counts as fitted. With fit 0.5, a scale of 0.5004 jumps to 1,
     * while a pinched scale of 2.3 goes back to 0.5.
     */
    override suspend fun PointerInputScope.invoke() {
        // A double tap switches between the fitted scale and 1x, and recenters the image.
        detectTapGestures(onDoubleTap = {
            scale.value = if (abs(scale.value - fit) < 0.001f) 1f else fit
            moved.value = Offset.Zero
        })
    }
}
