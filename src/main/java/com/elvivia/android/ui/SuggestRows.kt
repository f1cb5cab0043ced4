package com.elvivia.android.ui

import androidx.compose.runtime.MutableState
import com.elvivia.android.chat.Skill
import com.elvivia.android.chat.Suggest

/** The rows a live `@`/`/` borrows, from what is already fetched — `null` while it fetches or with no word. */
internal fun suggestRows(
    word: Suggest.Word?,
    files: MutableState<List<String>?>,
    skills: MutableState<List<Skill>?>,
): List<Suggest.Row>? {
    return when (word?.kind) {
        null -> null
        // A list not yet fetched gives null, unlike an empty list, which means nothing matched.
        Suggest.Kind.Files -> Suggest.files(word.query, files.value ?: return null)
        Suggest.Kind.Skills -> Suggest.skills(word.query, skills.value ?: return null)
    }
}
