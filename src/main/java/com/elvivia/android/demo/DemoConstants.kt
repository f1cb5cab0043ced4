package com.elvivia.android.demo

/** Home folder of the demo machine. */
internal const val DEMO_HOME = "/home/demo"

/** Project folder the demo's tabs are in. */
internal const val DEMO_FOLDER = "/home/demo/api"

/** Shown for what the demo does not offer. */
internal const val OUTSIDE_NOTE = "Not in the demo. Add a machine to use this."

/** The fixed reply the demo gives. */
internal const val FIXED_ANSWER =
    "This is a demo, so nothing runs. Add a machine to work with your own agents."

/** Address prefix for the demo's tabs. */
internal const val ADDRESS_PREFIX = "demo"

/**
 * Each address must be unique, because the layout's panes name terminals by these values and each
 * belongs to one sample.
 */
internal const val ADDRESS_BLOCKED = "demo1"
internal const val ADDRESS_WORKING = "demo3"
internal const val ADDRESS_SITE = "demo2"
internal const val ADDRESS_DONE = "demo4"
internal const val ADDRESS_FAILED = "demo5"

internal const val MINUTE = 60_000L

internal const val LINE_GAP = 4_000L
