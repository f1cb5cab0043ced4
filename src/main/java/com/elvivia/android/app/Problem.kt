package com.elvivia.android.app

import java.io.File

/** A trouble with the saved machines, told in words. */
sealed interface Problem {
    /** Text for a person. */
    val text: String
        get() = when (this) {
            is Unreadable -> {
                // When nothing was set aside, the text says the file is left as it is, so a person
                // knows no save wrote over it.
                val shelved = aside?.let { "The file is kept as ${it.name} in the app's files." }
                    ?: "The file stays as it is, and nothing is saved over it."
                "The saved machines could not be read. $shelved"
            }
            is NotSaved -> "The machines could not be saved: $reason"
        }

    /** The saved machines could not be read; [aside] is where the file was set aside, if it was. */
    data class Unreadable(val aside: File?) : Problem

    /** The machines could not be saved to their file. */
    data class NotSaved(val reason: String) : Problem
}
