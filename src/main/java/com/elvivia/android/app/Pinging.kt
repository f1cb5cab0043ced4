/*
 * Bundles two durations, every and within, defaulting to ten and five seconds.
 */
package com.elvivia.android.app

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

data class Pinging(val every: Duration = 10.seconds, val within: Duration = 5.seconds)
