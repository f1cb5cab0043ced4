package com.elvivia.android.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvivia.android.chat.LiveWords

import kotlinx.coroutines.delay

/** Shimmer resolution: the sweep phase is `step % SHIMMER_STEPS`. */
private const val SHIMMER_STEPS = 16

/**
 * Spinner frames, one per step. Every glyph but the dot gets VS15 (U+FE0E) so it renders as text,
 * not as an emoji.
 */
private val SPINNER: List<String> =
    listOf("·", "✢", "✳", "✶", "✻", "✽", "✻", "✶", "✳", "✢").map { if (it == "·") it else it + "\uFE0E" }

/**
 * The live preview row: a spinner in the indent slot, the crossfading live words (with a shimmer on
 * verbs when motion is allowed), then the numbers in dim figure style. The row fades in and out with [on]
 * and is at least 24dp tall.
 */
@Composable
fun LiveLine(words: LiveWords, numbers: List<String>, on: Boolean) {
    val colors = LocalTokens.current
    val motionReduced = motionReduced()
    // Shared step for the spinner and the shimmer; advances about every 125ms while the row is on
    // and motion is allowed.
    val step = remember { mutableLongStateOf(4L) }
    // The effect exists only while this holds. Turning the row off or reducing motion cancels the
    // loop, and step keeps its value for the next start.
    if (on && !motionReduced) {
        LaunchedEffect(Unit) {
            while (true) {
                delay(125L)
                // Waits for the next frame, so each step change lands on a frame rather than
                // between frames.
                withFrameMillis { }
                step.longValue++
            }
        }
    }
    // Fade in/out with `on`.
    val alpha by animateFloatAsState(
        targetValue = if (on) 1f else 0f, animationSpec = tween(150), label = "live line",
    )
    // Fading only changes alpha, so the row keeps its layout space even when it is off.
    Row(
        Modifier
            .graphicsLayer { this.alpha = alpha }
            // keep the row at least 24dp tall even when its content is smaller
            .heightIn(min = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // spinner in the indent slot
        Box(Modifier.width(INDENT), contentAlignment = Alignment.CenterStart) {
            Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) { Spinner(step) }
        }
        // the description crossfades when the live words change
        Crossfade(
            targetState = words,
            modifier = Modifier.weight(3f, fill = false),
            animationSpec = tween(150),
            label = "live words",
        ) { w ->
            Text(
                text = w.text,
                // the shimmer only on verb words, and only when motion is allowed
                modifier = if (w.verb && !motionReduced) Modifier.shimmer(step, colors.text) else Modifier,
                color = colors.secondary, fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        // the numbers in tertiary colour and figure style: the first one, then the rest joined
        val figureStyle = figures.copy(fontSize = 13.sp)
        // With no weight, the first number is measured at full size and never ellipsized. The rest
        // share the leftover space with the words and ellipsize. For example, ["3", "12s", "4k"]
        // shows "3" then " · 12s · 4k".
        numbers.firstOrNull()?.let { first -> Text(first, Modifier.padding(start = 8.dp), color = colors.tertiary, softWrap = false, maxLines = 1, style = figureStyle) }
        // joinToString emits the " · " prefix even for an empty list, so without this check a
        // single number would leave a stray separator.
        if (numbers.size > 1)
            Text(numbers.drop(1).joinToString(" · ", prefix = " · "), Modifier.weight(2f, fill = false),
                color = colors.tertiary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = figureStyle)
    }
}

/** One spinner frame, picked by the shared step. */
@Composable
private fun Spinner(step: State<Long>) {
    // Step starts at 4 and only increments, so the index stays within 0..9.
    val glyph = SPINNER[(step.value % SPINNER.size).toInt()]
    Text(glyph, Modifier.width(12.dp), color = LocalTokens.current.accent, fontSize = 13.sp, textAlign = TextAlign.Center)
}

/** A band of [band] colour swept across the already drawn content: the gradient is drawn SrcAtop,
 *  and an offscreen compositing layer isolates the draw so SrcAtop only hits the content's pixels. */
private fun Modifier.shimmer(step: State<Long>, band: Color): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Content is drawn first so the SrcAtop gradient has text pixels to land on.
            drawContent()
            // step % 16 runs 0..15, so phase runs 0 to 1.5 and start runs from -0.3 to 1.2 of the
            // width, letting the band enter and leave fully. For example, step 10 gives phase 1.0
            // and start 0.7 × width.
            val phase = (step.value % SHIMMER_STEPS) * 1.6f / SHIMMER_STEPS
            val start = size.width * (phase - 0.3f)
            // the band reaches twice the content height to each side of its centre
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(Color.Transparent, band, Color.Transparent),
                    startX = start - size.height * 2f, endX = start + size.height * 2f,
                ),
                blendMode = BlendMode.SrcAtop,
            )
        }
