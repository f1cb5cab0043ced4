package com.elvivia.android.ui

import androidx.compose.runtime.MutableState
import com.elvivia.android.app.AppModel
import com.elvivia.android.chat.Skill
import com.elvivia.android.chat.Suggest
import com.elvivia.android.core.Terminal
import java.util.concurrent.CancellationException

/**
 * Fetch the names a `@`/`/` popup draws from — the project-file list for `@`, the
 * skills for `/` — caching what arrives. Failure is swallowed (the suggest reads as empty),
 * but the kind is also dropped from [fetching], so it may be asked for again.
 */
internal suspend fun fetchSuggested(
    kind: Suggest.Kind,
    model: AppModel,
    terminal: Terminal,
    files: MutableState<List<String>?>,
    skills: MutableState<List<Skill>?>,
    fetching: MutableSet<Suggest.Kind>,
) {
    // runCatching also catches cancellation. It is rethrown so the coroutine still stops, and the
    // kind stays in fetching rather than being treated as a failed fetch.
    runCatching {
        when (kind) {
            // The cache is written only on success, so after a failure it keeps its old value.
            Suggest.Kind.Files -> model.files(terminal).also { files.value = it }
            Suggest.Kind.Skills -> model.skills(terminal).also { skills.value = it }
        }
    }.onFailure { if (it is CancellationException) throw it else fetching -= kind }
}
