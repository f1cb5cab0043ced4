package com.elvivia.android.app

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** The real system below the interface: the only place that names an Android effect,
 * so swapping the vibrator in a test swaps nothing else. Without a vibrator the cues
 * are silent. */
fun vibrator(context: Context): (Haptic) -> Unit {
    // This may be null on devices without a vibrator, and then every cue does nothing.
    val v = context.getSystemService(Vibrator::class.java)
    return { h ->
        val effect = when (h) {
            Haptic.Light -> VibrationEffect.EFFECT_TICK
            Haptic.Medium -> VibrationEffect.EFFECT_CLICK
            Haptic.Alert -> VibrationEffect.EFFECT_DOUBLE_CLICK
        }
        v?.vibrate(VibrationEffect.createPredefined(effect))
    }
}
