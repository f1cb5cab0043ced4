package com.elvivia.android.machines

import java.io.File

/** What was read, whether it was unreadable, and the file set aside, if any. */
data class Loaded(
    val saved: Saved,
    val unreadable: Boolean = false,
    val aside: File? = null,
)
