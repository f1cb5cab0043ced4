package com.elvivia.android.app

import com.elvivia.android.arrangement.Decision
import com.elvivia.android.arrangement.decision

/** What a [decision] asks for. A decision without options asks for nothing. */
private val Decision.prompt: Prompt?
    get() = if (options.isEmpty()) null else Prompt(question = question, options = options)

/** What the screen asks now, judged from its text and its status. */
private val Seen.prompt: Prompt?
    get() = decision(screen, status).prompt

/**
 * Whether two sights show the same thing: the same status and the same prompt,
 * and, where nothing is asked, the same screen.
 */
internal fun Seen.showsAs(other: Seen): Boolean =
    status == other.status && prompt == other.prompt &&
        (prompt != null || screen == other.screen)
