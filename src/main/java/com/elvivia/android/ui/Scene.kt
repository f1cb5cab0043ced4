package com.elvivia.android.ui

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import com.elvivia.android.arrangement.Herd

/**
 * The screens and overlays that exist, as data.
 *
 * [LocalScene] says which of them is standing.
 */
val LocalScene = staticCompositionLocalOf<Scene?> { null }

enum class Scene {
    Herd, Chat, Live, Working, Terminal, Keyboard, Compose, Diff, Switcher,
    Spaces, Licenses, Machines, Offline;

    /** Stable lowercase slug. */
    val id get() = name.lowercase()

    /**
     * Whether the scene is not one of those that stand without work to expect.
     */
    val ofBlocked get() = this !in listOf(Herd, Spaces, Licenses, Machines, Offline, Live, Working)
}

/**
 * Reports that a scene is actually standing.
 *
 * Fires only when [scene] is the current one and [ready] holds, from an effect,
 * after two frames have passed. [detail] is appended to the log line.
 */
@Composable
fun Shown(scene: Scene, ready: Boolean, detail: String = "") {
    // Returning before the effect drops it once the scene stops standing, cancelling a log still
    // waiting on frames.
    if (LocalScene.current != scene || !ready) return
    // Keyed on detail, so a new detail logs again, while the same one does not as long as the
    // scene stands.
    LaunchedEffect(detail) {
        // Two frames pass so the line is written after the scene has had a frame to draw.
        withFrameNanos {}
        withFrameNanos {}
        // trim drops the trailing space when detail is empty.
        Log.i("ElviVia", "scenes: shown ${scene.id} $detail".trim())
    }
}

/** The cards' corner states, counted by lowercase name and sorted, as `name=count` pairs. */
fun cornersOf(herd: Herd): String =
    herd.cards.mapNotNull { it.corner }.groupingBy { it.name.lowercase() }
        .eachCount().toSortedMap().entries.joinToString(" ") { "${it.key}=${it.value}" }
