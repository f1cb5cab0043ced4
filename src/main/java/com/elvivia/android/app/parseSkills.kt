package com.elvivia.android.app

import com.elvivia.android.chat.FolderSkills
import com.elvivia.android.chat.Skill
import com.elvivia.android.core.Core

/**
 * Parses the skills listed in the output of a run.
 */
internal suspend fun skillsOf(ran: Core.Ran): List<Skill> = FolderSkills.parse(ran.output.decodeToString())
