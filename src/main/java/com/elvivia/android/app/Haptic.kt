package com.elvivia.android.app

/** A domain cue to buzz — never a raw effect constant. [Light] and [Medium] follow user
 * decisions; [Alert] is the one the user did NOT ask for. The vibrator maps each to an
 * Android effect. */
enum class Haptic { Light, Medium, Alert }
