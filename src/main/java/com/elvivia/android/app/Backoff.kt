package com.elvivia.android.app

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

// Delay bounds for retries: the first wait and the longest.
data class Backoff(val first: Duration = 1.seconds, val most: Duration = 30.seconds)
