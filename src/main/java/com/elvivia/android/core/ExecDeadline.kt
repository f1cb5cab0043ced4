package com.elvivia.android.core

import kotlin.time.Duration.Companion.seconds

// Deadline for an exec call.
internal val EXEC_DEADLINE = 70.seconds
