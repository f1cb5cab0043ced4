/*
 * Applies pinch zoom and drag pan to state owned by the caller.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomTransformHandler(
    private val fit: Float,
    private val scale: MutableFloatState,
    private val moved: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each zoom factor multiplies the scale, clamped from half of fit to 8; with fit 2, scale
        // 6 pinched by 2 becomes 8.
        detectTransformGestures { _, pan, zoom, _ ->
            scale.floatValue = (scale.floatValue * zoom).coerceIn(fit / 2f, 8f)
            // Pan accumulates without bounds.
            moved.value = moved.value + pan
        }
    }
}
