package com.elvivia.android.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

/** Animate [position] toward page [to]. */
internal suspend fun animatePanePosition(to: Int, position: MutableFloatState) =
    animate(
        initialValue = position.floatValue,
        targetValue = to.toFloat(),
        animationSpec = tween(200),
    ) { value, _ -> position.floatValue = value }
